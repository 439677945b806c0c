/*
 * Adds only a layout: binding and the text view come from TextViewHolder, which looks up R.id.text
 * in viewholder_action.
 */
package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralmevan.geappkit.R;

/**
 * A row of text with a disclosure arrow: tapping it performs an action.
 */
public class ActionViewHolder extends TextViewHolder {

    public ActionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent, R.layout.viewholder_action);
    }
}
