/*
 * Finds the text view once in the constructor and reuses it on every bind; any layout passed in
 * must contain a TextView with id text.
 */
package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A row of plain text; the kits' other one-line rows are this row in another layout.
 */
public class TextViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public TextViewHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater, parent, R.layout.viewholder_text);
    }

    /**
     * Protected, so only subclasses choose a layout; other callers get viewholder_text.
     */
    protected TextViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
        super(inflater.inflate(layout, parent, false));
        // findViewById returns null if the layout lacks that id, and bind would then throw.
        textView = itemView.findViewById(R.id.text);
    }

    public void bind(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Exposed so callers can style the text beyond what bind sets.
     */
    public TextView getTextView() {
        return textView;
    }
}
