/*
 * Uses TextViewHolder's default plain-text layout; setName only forwards the option's name to
 * bind.
 */
package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * One option of a choice list.
 */
public class OptionViewHolder extends TextViewHolder {

    public OptionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    public void setName(String text) {
        bind(text);
    }
}
