/*
 * Wraps ActionViewHolder for rows that need only text. The constructor forwards the inflater and
 * parent unchanged, and setText hands the text to the inherited bind.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralmevan.geappkit.ui.viewholder.ActionViewHolder;

/**
 * A row of text with a disclosure arrow: it leads to another screen.
 */
public class SimpleDisclosureViewHolder extends ActionViewHolder {

    public SimpleDisclosureViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    public void setText(CharSequence text) {
        bind(text);
    }
}
