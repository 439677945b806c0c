/*
 * Shows the listings returned by fetchFollowingClassifieds as a scrolling list that can be
 * refreshed by pulling down and that pages in more rows as the user scrolls. loadClassifieds
 * replaces the shared classifieds list with the first page and raises the reloads counter.
 * loadMoreClassifieds adds the next page only if no first-page load started after that page was
 * requested. The inner adapter reads the same list, so every callback that changes it calls
 * notifyDataSetChanged. The canLoadMore flag limits the scroll listener to one next-page request
 * at a time.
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
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FollowingActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The scroll listener clears this before calling loadMoreClassifieds, and both of that
     * method's callbacks set it back, even when the page is dropped.
     */
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    /**
     * The callbacks and the adapter both use this list, and its size is the start argument of the
     * next page request.
     */
    private ArrayList<Listing> classifieds = new ArrayList<>();

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, FollowingActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_following);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.following_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(FollowingActivity.this, recyclerView);

        // The adapter is set before the first load because every callback calls
        // recyclerView.getAdapter().notifyDataSetChanged().
        initAdapter();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color, R.color.swipe_refresh_color, R.color.swipe_refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassifieds();
            }
        });

        // Load the next page once the end of the list comes into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();
                    // For example, with first visible position 7, 3 attached children and 10
                    // items, 7 + 3 >= 10, so the next page is requested.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        canLoadMore = false;
                        loadMoreClassifieds();
                    }
                }
            }
        });

        // Setting the spinner from code does not fire the refresh listener, so the first load is
        // started directly, and both callbacks stop the spinner.
        refreshLayout.setRefreshing(true);
        loadClassifieds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initAdapter() {
        FollowingAdapter adapter = new FollowingAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadClassifieds() {
        // The counter is raised before the request, so a next-page request sent earlier holds an
        // older value. For example, paging captures 1, a pull makes reloads 2, and the late page
        // is then skipped.
        reloads++;
        ApiClient.getInstance().fetchFollowingClassifieds(0, 10, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> result) {
                // The list is cleared before adding, so the refreshed page replaces the list
                // instead of following the old entries.
                classifieds.clear();
                classifieds.addAll(result);
                recyclerView.getAdapter().notifyDataSetChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("FollowingActivity", error.getMessage());
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The spinner is stopped before the error is handed to handleError from
                // ApiErrorActivity.
                handleError(error);
            }
        });
    }

    private void loadMoreClassifieds() {
        // The counter is captured before the call so the callback can compare it with reloads when
        // the response arrives.
        final int reload = reloads;
        // The start argument is the current size, so with 10 listings this asks from 10 for 20
        // more.
        ApiClient.getInstance().fetchFollowingClassifieds(classifieds.size(), 20, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> result) {
                // A dropped page still re-arms canLoadMore and notifies below, so a later scroll
                // to the end asks again, starting from the size of the refreshed list.
                if (reload == reloads) {
                    classifieds.addAll(result);
                }
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("FollowingActivity", error.getMessage());
                // The flag is re-armed on failure too, so scrolling to the end retries the page.
                canLoadMore = true;
                handleError(error);
            }
        });
    }

    private class FollowingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(FollowingActivity.this);
            ClassifiedViewHolder viewHolder = new ClassifiedViewHolder(layoutInflater, parent);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Listing classified = classifieds.get(position);
            ClassifiedViewHolder classifiedHolder = (ClassifiedViewHolder) holder;
            classifiedHolder.bind(classified);
            final User user = classified.getUser();
            // Listeners are set on every bind because holders are recycled. Tapping the seller
            // view opens the listing's user, and tapping the rest of the row opens the listing.
            classifiedHolder.getSellerView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = UserActivity.createIntentForSimpleUser(FollowingActivity.this, user);
                    startActivity(intent);
                }
            });

            classifiedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ClassifiedActivity.createIntent(FollowingActivity.this, classified);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classifieds.size();
        }

        @Override
        public long getItemId(int position) {
            // The listing id is the stable id, and setHasStableIds(true) needs these ids to be
            // distinct within the list.
            return classifieds.get(position).getId();
        }
    }
}
