/*
 * Inflates the category-grid row and exposes its pager and dots for the adapter to fill. Like the
 * banner row, it holds no pages or data of its own, so binding happens entirely outside the
 * holder.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geclassifiedkit.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * The category grid row: a pager of category pages with its page dots.
 */
public class CategoryPagerViewHolder extends RecyclerView.ViewHolder {

    private final ViewPager pager;
    /**
     * This is a plain CircleIndicator rather than the banner row's hand-set one, so it has no
     * separate dot count.
     */
    private final CircleIndicator indicator;

    public CategoryPagerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_category_pager, parent, false));
        pager = itemView.findViewById(R.id.category_view_pager);
        indicator = itemView.findViewById(R.id.category_indicator);
    }

    public ViewPager getPager() {
        return pager;
    }

    public CircleIndicator getIndicator() {
        return indicator;
    }
}
