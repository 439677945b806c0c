/*
 * Shows users fetched with either fetchFollowing or fetchFollowers for one user id, as a scrolling
 * list that can be refreshed by pulling down and that pages in more rows as the user scrolls.
 * newIntent writes the user id and a mode flag as extras, and onCreate reads them back. loadUsers
 * and loadMoreUsers then use the flag to choose the fetch for the first page and for later pages.
 * Both methods share the users list with the inner adapter and call notifyDataSetChanged after
 * changing it. The canLoadMore flag limits the scroll listener to one next-page request at a time.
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

public class FollowshipActivity extends ApiErrorActivity {

    /**
     * This is read from the intent in onCreate and is 0 when the extra is missing.
     */
    private int userId;
    /**
     * When true the screen uses fetchFollowing, and when false it uses fetchFollowers. It is true
     * when the extra is missing.
     */
    private boolean followingUser;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean canLoadMore = true;

    private ArrayList<User> users = new ArrayList<>();

    public static Intent newIntent(Context context, int userId, boolean followingUser) {
        Intent intent = new Intent(context, FollowshipActivity.class);
        // These keys must match the ones read in onCreate. Changing one string without the other
        // makes onCreate fall back to its defaults.
        intent.putExtra("co.ralmevan.assistant.user_id", userId);
        intent.putExtra("co.ralmevan.assistant.following_user", followingUser);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_followship);

        // This clears the title shown in the action bar.
        setTitle(null);

        userId = getIntent().getIntExtra("co.ralmevan.assistant.user_id", 0);
        // A missing extra means true, so an intent built without newIntent lists fetchFollowing
        // results.
        followingUser = getIntent().getBooleanExtra("co.ralmevan.assistant.following_user", true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.followship_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(FollowshipActivity.this, recyclerView);

        // The adapter is set before the first load because every callback notifies
        // recyclerView.getAdapter().
        initAdapter();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color, R.color.swipe_refresh_color, R.color.swipe_refresh_color);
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
                if (dy > 0) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();
                    // For example, first visible 12, 8 children and 20 items gives 12 + 8 >= 20.
                    // That starts the next page and clears the flag, so further scroll events
                    // wait.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        canLoadMore = false;
                        loadMoreUsers();
                    }
                }
            }
        });

        // Setting the spinner from code does not fire the refresh listener, so loadUsers is called
        // directly, and every loadUsers callback turns the spinner off.
        refreshLayout.setRefreshing(true);
        loadUsers();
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
        FollowshipAdapter adapter = new FollowshipAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadUsers() {
        // Both branches handle results the same way and differ only in which list is fetched.
        // followingUser is assigned only in onCreate, so refreshes and later pages stay on one
        // list.
        if (followingUser) {
            ApiClient.getInstance().fetchFollowing(userId, 0, 10, new ApiCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    // The list is cleared before adding, so a refresh replaces it, and an empty
                    // result leaves the screen empty.
                    users.clear();
                    users.addAll(result);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("FollowshipActivity", error.getMessage());
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    // The spinner is stopped first, so a failed load does not leave it running
                    // once handleError from ApiErrorActivity takes over.
                    handleError(error);
                }
            });
        } else {
            ApiClient.getInstance().fetchFollowers(userId, 0, 10, new ApiCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    users.clear();
                    users.addAll(result);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("FollowshipActivity", error.getMessage());
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    handleError(error);
                }
            });
        }
    }

    private void loadMoreUsers() {
        if (followingUser) {
            // The current size is the start argument. After a first page of 10 this asks from 10
            // for 20 more, then from 30.
            ApiClient.getInstance().fetchFollowing(userId, users.size(), 20, new ApiCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    users.addAll(result);
                    // The flag is re-armed after every response, even an empty one, so the next
                    // scroll to the end asks again.
                    canLoadMore = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("FollowshipActivity", error.getMessage());
                    // The flag is re-armed on failure too, so a later scroll retries the same
                    // page.
                    canLoadMore = true;
                    handleError(error);
                }
            });
        } else {
            ApiClient.getInstance().fetchFollowers(userId, users.size(), 20, new ApiCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    users.addAll(result);
                    canLoadMore = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("FollowshipActivity", error.getMessage());
                    canLoadMore = true;
                    handleError(error);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This returns true without adding any items, so the options menu stays empty.
        return true;
    }

    /**
     * The adapter reads rows straight from the activity's users list without keeping a copy, so it
     * is only current after the notify call that follows each change.
     */
    private class FollowshipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(FollowshipActivity.this);
            ProductSummaryHolder viewHolder = new ProductSummaryHolder(layoutInflater, parent);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final User user = users.get(position);
            ProductSummaryHolder userHolder = (ProductSummaryHolder) holder;
            userHolder.bind(user);
            // The listener is set on every bind because holders are recycled. The final user
            // captured here is the one shown at this position when the row is tapped.
            userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = UserActivity.createIntentForSimpleUser(FollowshipActivity.this, user);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public long getItemId(int position) {
            // The user id is the stable id, and setHasStableIds(true) needs these ids to be
            // distinct within the list.
            return users.get(position).getId();
        }
    }
}
