package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A section header row.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_header, parent, false));
        textView = itemView.findViewById(R.id.text);
    }

    public void bind(String text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }
}
