/*
 * Adds a vertical DividerItemDecoration to a list; each call stacks one more decoration on the
 * same RecyclerView.
 */
package com.ralmevan.geappkit.ui.helper;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The common look of the kits' vertical lists: a divider between rows.
 */
public class RecyclerViewHelper {

    public static void setup(Context context, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }
}
