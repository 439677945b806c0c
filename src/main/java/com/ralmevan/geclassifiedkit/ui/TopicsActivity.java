/*
 * Shows a paged, pull-to-refresh list of topics fetched through the API client's fetchMyTopics
 * call. The first page of 10 is loaded on creation and on each swipe-refresh, and it replaces the
 * list. Scrolling to the end requests 20 more, starting at the current list size, and appends
 * them. The shared topics list backs the adapter, and the canLoadMore flag keeps only one append
 * request running at a time. Failures are logged and passed to handleError.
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
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.view.holder.TopicViewHolder;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class TopicsActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Cleared when an append request starts and set back on its success or error, so scroll events
     * during a request don't start another.
     */
    private boolean canLoadMore = true;

    /**
     * Backs the adapter: loadTopics replaces its contents and loadMoreTopics appends to it. Its
     * size is the offset for the next page.
     */
    private ArrayList<SimpleTopic> topics = new ArrayList<>();

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, TopicsActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topicsActivity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        setupAdapter();

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(
                R.color.swipeRefreshColor,
                R.color.swipeRefreshColor,
                R.color.swipeRefreshColor
        );
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopics();
            }
        });

        // Load the next page once the end of the list scrolls into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging, so scrolling back up never requests
                // data.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // The end is reached when the visible count plus the first visible index
                    // covers every item. For example, 5 visible rows starting at index 15 with 20
                    // items gives 20 >= 20, which triggers a load. The flag is cleared before the
                    // call so that later scroll callbacks skip it.
                    if (canLoadMore && ((visibleItemCount + pastVisibleItems) >= totalItemCount)) {
                        canLoadMore = false;
                        loadMoreTopics();
                    }
                }
            }
        });

        // Setting the refreshing state in code does not fire the refresh listener, so the first
        // load is started directly while the spinner shows.
        swipeRefresh.setRefreshing(true);
        loadTopics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen instead of going to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        TopicsActivity.TopicsAdapter adapter = new TopicsActivity.TopicsAdapter();
        // Stable ids depend on getItemId returning each topic's own id, so the list must not hold
        // two topics with the same id.
        adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(adapter);
    }

    private class TopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(TopicsActivity.this);
            TopicViewHolder holder = new TopicViewHolder(inflater, viewGroup);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so all three click listeners are set again on every bind. They
            // capture this position's topic and user, not the holder's earlier contents.
            final SimpleTopic topic = topics.get(position);
            TopicViewHolder topicHolder = (TopicViewHolder)holder;
            topicHolder.bind(topic);

            final CommunityUser user = topic.getUser();
            topicHolder.getUserView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CommunityUserActivity.newIntent(TopicsActivity.this, user);
                    startActivity(intent);
                }
            });

            topicHolder.getNodeView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NodeActivity.createIntent(TopicsActivity.this, topic.getNode());
                    startActivity(intent);
                }
            });

            topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = TopicActivity.createIntent(TopicsActivity.this, topic);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public long getItemId(int position) {
            SimpleTopic topic = topics.get(position);
            return topic.getId();
        }
    }

    private void loadTopics() {
        // Requests offset 0 with a count of 10. Because success clears the list first, a refresh
        // drops any pages appended by scrolling.
        ApiClient.getInstance().fetchMyTopics(0, 10, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> data) {
                topics.clear();
                topics.addAll(data);
                recyclerView.getAdapter().notifyDataSetChanged();

                // The spinner is only showing during a swipe or the initial load, so it is stopped
                // only in that case.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("TopicsActivity", error.getMessage());
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                handleError(error);
            }
        });
    }

    private void loadMoreTopics() {
        // The offset is the number of topics already held. For example, after the first page of 10
        // this asks for 20 items starting at 10.
        ApiClient.getInstance().fetchMyTopics(this.topics.size(), 20, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> data) {
                topics.addAll(data);
                // Paging is re-enabled only after the new items are in the list.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("TopicsActivity", error.getMessage());
                // Re-enabling paging after a failure lets a later downward scroll retry the same
                // offset.
                canLoadMore = true;
                handleError(error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items into the menu.
        return true;
    }
}
