package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A row of text with a disclosure arrow: tapping it performs an action.
 */
public class ActionViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public ActionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_action, parent, false));
        textView = itemView.findViewById(R.id.text);
    }

    public void bind(String text) {
        textView.setText(text);
    }
}
