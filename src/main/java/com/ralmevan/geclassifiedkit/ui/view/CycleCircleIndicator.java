/*
 * Wraps CircleIndicator's protected methods so that the dot count and the selected dot can be set
 * by hand, independently of any pager.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import me.relex.circleindicator.CircleIndicator;

/**
 * Page dots for a looping pager, set by hand: the pager's padding pages have no dot of their own.
 */
public class CycleCircleIndicator extends CircleIndicator {

    public CycleCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberOfPages(int count) {
        // Rebuilds the dots for count pages, passing 0 as the selected position.
        createIndicators(count, 0);
    }

    public void setCurrentPage(int page) {
        // Expects a dot index from 0 to count - 1, not the pager's own position.
        animatePageSelected(page);
    }
}
