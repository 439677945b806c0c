/*
 * Shows two subcategory names side by side in one row. When the count is odd, the row's second
 * slot is left blank. Both views are exposed so the adapter can attach a tap to each one.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Category;

/**
 * Two subcategories side by side; the second slot stays empty when there is none.
 */
public class SubcategoryPairViewHolder extends RecyclerView.ViewHolder {

    private final TextView first;
    private final TextView second;

    public SubcategoryPairViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_subcategory_pair, parent, false));
        first = itemView.findViewById(R.id.subcategory_first);
        second = itemView.findViewById(R.id.subcategory_second);
    }

    public void bind(Category firstCategory, Category secondCategory) {
        // The first category is required; a null here throws.
        first.setText(firstCategory.getName());
        // The text is cleared when there is no second category, so a recycled row drops its old
        // name.
        second.setText(secondCategory != null ? secondCategory.getName() : null);
        // INVISIBLE rather than GONE keeps the empty slot's space in the layout, so the first
        // name's position does not change.
        second.setVisibility(secondCategory != null ? View.VISIBLE : View.INVISIBLE);
    }

    public View getFirstView() {
        return first;
    }

    public View getSecondView() {
        return second;
    }
}
