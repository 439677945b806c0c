package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * The listings the user saved as favourites, newest first, with pull-to-refresh and paging on
 * scroll. A row opens the listing.
 */
public class FavoriteActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean canLoadMore = true;

    private ArrayList<Listing> classifieds = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.favorite_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new ListingsAdapter(this, classifieds));

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassifieds();
            }
        });

        // The next page is asked for once the end of the list comes into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && canLoadMore && layoutManager.findFirstVisibleItemPosition()
                        + layoutManager.getChildCount() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    loadMoreClassifieds();
                }
            }
        });

        refreshLayout.setRefreshing(true);
        loadClassifieds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadClassifieds() {
        ApiClient.getInstance().fetchFavoriteClassifieds(0, 10, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> result) {
                classifieds.clear();
                classifieds.addAll(result);
                recyclerView.getAdapter().notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                handleError(error);
            }
        });
    }

    private void loadMoreClassifieds() {
        ApiClient.getInstance().fetchFavoriteClassifieds(classifieds.size(), 20, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> result) {
                classifieds.addAll(result);
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                canLoadMore = true;
                handleError(error);
            }
        });
    }
}
