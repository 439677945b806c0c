/*
 * Shows the users matching a query passed in the launch intent, fetched from ApiClient.searchUsers
 * in pages of 20. loadUsers fetches from offset 0 and replaces the list; it runs at start and on
 * swipe-to-refresh. loadMore appends the next page when a downward scroll reaches the last row.
 * The canLoadMore flag keeps one page request in flight at a time, and tapping a row opens
 * UserActivity for that user.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.listingkit.ui.viewholders.ProductSummaryHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.User;

import java.util.ArrayList;
import java.util.List;

public class SearchUserResultActivity extends ApiErrorActivity {

    /**
     * Extra key under which createIntent stores the query and onCreate reads it back.
     */
    public static final String KEY_QUERY = "co.ralmevan.assistant.query";

    public static Intent createIntent(Context context, String query) {
        Intent intent = new Intent(context, SearchUserResultActivity.class);
        intent.putExtra(KEY_QUERY, query);
        return intent;
    }

    private RecyclerView recyclerView;
    private String query;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cleared just before loadMore starts and set again in both of its callbacks, so scroll events
     * during a request start no second one.
     */
    private boolean canLoadMore = true;
    /**
     * The single list behind the adapter: loadUsers clears and refills it, loadMore appends, and
     * its size is the next page's offset.
     */
    private ArrayList<User> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user_result);

        query = getIntent().getStringExtra(SearchUserResultActivity.KEY_QUERY);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_user_result_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_user_result_swipe_refresh);
        refreshLayout.setColorSchemeResources(
                R.color.refresh_color,
                R.color.refresh_color,
                R.color.refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadUsers();
            }
        });

        // Load the next page once the end of the list comes into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. With 20 rows, first visible 14 and 6 on
                // screen, 14 + 6 >= 20 so the next page is requested.
                if (dy > 0) {
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore && (pastVisibleItems + visibleItemCount) >= totalItemCount) {
                        canLoadMore = false;
                        loadMore();
                    }
                }
            }
        });

        // Calling setRefreshing directly does not invoke the refresh listener, so the spinner is
        // shown here and the first load is started explicitly.
        refreshLayout.setRefreshing(true);
        loadUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        ResultAdapter adapter = new ResultAdapter();
        // Stable ids from user ids let RecyclerView match existing rows to users when
        // notifyDataSetChanged runs after a refresh or append.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadUsers() {
        // Offset 0, size 20: the first page, which replaces everything currently in results.
        ApiClient.getInstance().searchUsers(query, 0, 20, new ApiCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                results.clear();
                results.addAll(users);
                recyclerView.getAdapter().notifyDataSetChanged();

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.log("SearchUserResultActivity", error.getMessage());

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // Handling is left to handleError from ApiErrorActivity after the spinner is
                // stopped.
                handleError(error);
            }
        });
    }

    private void loadMore() {
        // Offset is the number of rows already held: after one full page of 20 this asks for 20
        // more starting at 20.
        ApiClient.getInstance().searchUsers(query, results.size(), 20, new ApiCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> products) {
                results.addAll(products);
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                Logger.log("SearchUserResultActivity", error.getMessage());
                canLoadMore = true;

                handleError(error);
            }
        });
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SearchUserResultActivity.this);
            return new ProductSummaryHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final User user = results.get(position);
            ProductSummaryHolder vh = (ProductSummaryHolder) holder;
            vh.bind(user);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = UserActivity.createIntentForSimpleUser(SearchUserResultActivity.this, user);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        @Override
        public long getItemId(int position) {
            User user = results.get(position);
            return user.getId();
        }

    }
}
