package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A row of text with a disclosure arrow: it leads to another screen.
 */
public class SimpleDisclosureViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public SimpleDisclosureViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_simple_disclosure, parent, false));
        textView = itemView.findViewById(R.id.text);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
