/*
 * A plain ViewPager whose only constructor takes attributes, so it is built from layout XML.
 */
package com.ralmevan.geappkit.photoviewerkit.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo viewer's pager of photo pages.
 */
public class PhotoViewerViewPager extends ViewPager {

    public PhotoViewerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
