/*
 * Swaps in the header layout only; text binding is inherited, so viewholder_header must hold a
 * TextView with id text.
 */
package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralmevan.geappkit.R;

/**
 * A section header row.
 */
public class HeaderViewHolder extends TextViewHolder {

    public HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent, R.layout.viewholder_header);
    }
}
