/*
 * Inflates the banner row and keeps its pager and dots for whoever binds the row. The holder sets
 * no pages itself, so the binder supplies the pager's adapter and the dot count.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geclassifiedkit.R;

/**
 * The banner carousel row: a pager with its page dots.
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {

    private final ViewPager pager;
    /**
     * This is the hand-set CycleCircleIndicator, so its dot count can differ from the number of
     * pages the pager holds.
     */
    private final CycleCircleIndicator indicator;

    public BannerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_banner_pager, parent, false));
        pager = itemView.findViewById(R.id.banner_view_pager);
        indicator = itemView.findViewById(R.id.banner_indicator);
    }

    public ViewPager getPager() {
        return pager;
    }

    public CycleCircleIndicator getIndicator() {
        return indicator;
    }
}
