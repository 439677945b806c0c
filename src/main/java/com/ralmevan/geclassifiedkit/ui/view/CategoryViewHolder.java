/*
 * Inflates a category cell and binds one Category to it, loading the icon through Picasso with the
 * app-wide placeholder image shown while it loads or in place of it.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Category;
import com.squareup.picasso.Picasso;

/**
 * A category cell: its icon and name.
 */
public class CategoryViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final TextView name;

    public CategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_category_cell, parent, false));
        icon = itemView.findViewById(R.id.category_cell_icon);
        name = itemView.findViewById(R.id.category_cell_name);
    }

    public void bind(Category category) {
        // A null or empty URL never reaches Picasso and goes straight to the placeholder.
        if (!TextUtils.isEmpty(category.getIconUrl())) {
            Picasso.get().load(category.getIconUrl())
                    .placeholder(AppContextHolder.getInstance().getPlaceholder()).into(icon);
        } else {
            // The placeholder is set explicitly so that a recycled cell shows no image left over
            // from the category it last showed.
            icon.setImageResource(AppContextHolder.getInstance().getPlaceholder());
        }
        name.setText(category.getName());
    }
}
