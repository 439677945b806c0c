/*
 * Screen listing the browse history from UserDataStore in a RecyclerView. The list object is made
 * once and handed to ListingsAdapter in onCreate; onResume refills that same list and tells the
 * adapter, so every return to the screen shows the store's current order.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.data.UserDataStore;
import com.ralmevan.geclassifiedkit.model.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * The listings the user opened on this device, the most recent first, as UserDataStore keeps them.
 * A row opens the listing again.
 */
public class BrowseHistoryActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    /**
     * Final, and refilled in place rather than replaced, so the list handed to the adapter in
     * onCreate stays the one that changes.
     */
    private final List<Listing> classifieds = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, BrowseHistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.browse_history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new ListingsAdapter(this, classifieds));
    }

    /**
     * Read again on each return, since opening a listing from here moves it to the top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so the rows are exactly the store's list, with no duplicates from the
        // previous visit; an empty history gives an empty list.
        classifieds.clear();
        classifieds.addAll(UserDataStore.getInstance().getBrowseHistory());
        // The whole set is redrawn, since the order may have changed throughout and not just at
        // single rows.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
