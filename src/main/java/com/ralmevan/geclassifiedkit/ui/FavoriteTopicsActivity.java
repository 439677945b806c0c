/*
 * Shows the topics returned by fetchMyFavoriteTopics as a scrolling list that can be refreshed by
 * pulling down and that pages in more rows as the user scrolls. onCreate builds the views and
 * starts the first load. loadTopics replaces the shared topics list with the first page, and
 * loadMoreTopics adds a later page when the scroll listener sees the end of the list. The inner
 * adapter reads that same list for counts, ids and rows, so every callback that changes it calls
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
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.view.holder.TopicViewHolder;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTopicsActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The scroll listener clears this just before calling loadMoreTopics, and both of that
     * method's callbacks set it back, whether the page arrives or fails.
     */
    private boolean canLoadMore = true;

    /**
     * The load callbacks and the adapter both use this list: its positions are the adapter
     * positions, and its size is the start argument of the next page request.
     */
    private ArrayList<SimpleTopic> topics = new ArrayList<>();

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, FavoriteTopicsActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_favorite_topics);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.favorite_topics_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(FavoriteTopicsActivity.this, recyclerView);

        // The adapter is set before the first load because every load callback calls
        // recyclerView.getAdapter().notifyDataSetChanged(), which would throw on a null adapter.
        initAdapter();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color, R.color.swipe_refresh_color, R.color.swipe_refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopics();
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
                    // The end counts as reached when the first visible position plus the number of
                    // attached children covers the item count. For example, first visible 5 with 5
                    // children in a 10-item list gives 10 >= 10.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        // The flag is cleared before the request starts, so scroll events that
                        // arrive while it runs do not start duplicate requests.
                        canLoadMore = false;
                        loadMoreTopics();
                    }
                }
            }
        });

        // Setting the spinner from code does not fire the refresh listener, so the first load is
        // started directly on the next line, and both loadTopics callbacks turn the spinner off.
        refreshLayout.setRefreshing(true);
        loadTopics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        FavoriteTopicsAdapter adapter = new FavoriteTopicsAdapter();
        // The stable ids come from getItemId, which returns each topic's id, so those ids need to
        // be distinct within the list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadTopics() {
        ApiClient.getInstance().fetchMyFavoriteTopics(0, 10, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> result) {
                // The list is cleared before adding, so a refresh replaces the old entries instead
                // of stacking a second copy of the first page.
                topics.clear();
                topics.addAll(result);
                recyclerView.getAdapter().notifyDataSetChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("FavoriteTopicsActivity", error.getMessage());
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The spinner is stopped before the error goes to handleError from
                // ApiErrorActivity, so a failed load does not leave the spinner running.
                handleError(error);
            }
        });
    }

    private void loadMoreTopics() {
        // The current list size is the start argument. With 10 topics loaded this asks from 10 for
        // 20 more, and the next call asks from 30.
        ApiClient.getInstance().fetchMyFavoriteTopics(topics.size(), 20, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> result) {
                topics.addAll(result);
                // Re-arming here lets the next scroll to the end ask again. An empty page leaves
                // the list unchanged but still re-arms the flag.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("FavoriteTopicsActivity", error.getMessage());
                // The flag is re-armed on failure too, so scrolling to the end again retries the
                // same page.
                canLoadMore = true;
                handleError(error);
            }
        });
    }

    private class FavoriteTopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(FavoriteTopicsActivity.this);
            TopicViewHolder viewHolder = new TopicViewHolder(layoutInflater, parent);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SimpleTopic topic = topics.get(position);
            TopicViewHolder topicHolder = (TopicViewHolder) holder;
            topicHolder.bind(topic);
            final CommunityUser user = topic.getUser();
            // Listeners are set again on every bind because holders are recycled. The final locals
            // above make each tap open the topic, user or node bound at this position.
            topicHolder.getUserView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = CommunityUserActivity.newIntent(FavoriteTopicsActivity.this, user);
                    startActivity(intent);
                }
            });

            topicHolder.getNodeView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = NodeActivity.createIntent(FavoriteTopicsActivity.this, topic.getNode());
                    startActivity(intent);
                }
            });

            topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = TopicActivity.createIntent(FavoriteTopicsActivity.this, topic);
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
}
