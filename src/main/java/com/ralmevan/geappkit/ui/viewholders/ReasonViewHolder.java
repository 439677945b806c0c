/*
 * Sets a reason's text and check state together in one call, so every rebind of a recycled row
 * also resets its mark.
 */
package com.ralmevan.geappkit.ui.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A report reason with a check mark when chosen.
 */
public class ReasonViewHolder extends RecyclerView.ViewHolder {

    private final CheckedTextView textView;

    public ReasonViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_reason, parent, false));
        textView = itemView.findViewById(R.id.text);
    }

    public void bind(String text, boolean checked) {
        textView.setText(text);
        // Passing false clears a check mark left by the row this holder showed before.
        textView.setChecked(checked);
    }
}
