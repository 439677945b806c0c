/*
 * Wraps TextViewHolder for plain text rows. The constructor forwards the inflater and parent
 * unchanged, and setText hands the text to the inherited bind.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;

/**
 * A row of plain text.
 */
public class SimpleTextViewHolder extends TextViewHolder {

    public SimpleTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    public void setText(CharSequence text) {
        bind(text);
    }
}
