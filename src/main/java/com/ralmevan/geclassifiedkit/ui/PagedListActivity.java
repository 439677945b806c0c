package com.ralmevan.geclassifiedkit.ui;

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

import java.util.ArrayList;
import java.util.List;

/**
 * A community list on activity_community_list: the first 10 items on opening and on a pull, then
 * 20 more each time the end of the list scrolls into view.
 */
public abstract class PagedListActivity<T> extends ApiErrorActivity {

    protected final ArrayList<T> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    protected abstract void fetch(int offset, int limit, ApiCallback<List<T>> callback);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called at the end of onCreate, once fetch has what it needs.
     */
    protected void setupList(RecyclerView.Adapter<?> adapter) {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && canLoadMore && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    load(items.size(), 20);
                }
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(0, 10);
            }
        });

        refreshLayout.setRefreshing(true);
        load(0, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offset 0 replaces the list; any other offset appends a page.
     */
    protected void load(final int offset, int limit) {
        if (offset == 0) {
            reloads++;
        }
        final int reload = reloads;
        fetch(offset, limit, new ApiCallback<List<T>>() {
            @Override
            public void onSuccess(List<T> data) {
                refreshLayout.setRefreshing(false);
                if (offset == 0) {
                    items.clear();
                }
                if (offset == 0 || reload == reloads) {
                    items.addAll(data);
                }
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                canLoadMore = true;
                handleError(error);
            }
        });
    }
}
