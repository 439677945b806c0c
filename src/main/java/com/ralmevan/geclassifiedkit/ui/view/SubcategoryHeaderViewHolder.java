/*
 * Inflates the static heading shown above a category's subcategories; the heading has no data to
 * bind, so the holder has no bind method.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;

/**
 * The title above a category's subcategories.
 */
public class SubcategoryHeaderViewHolder extends RecyclerView.ViewHolder {

    public SubcategoryHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_subcategory_header, parent, false));
    }
}
