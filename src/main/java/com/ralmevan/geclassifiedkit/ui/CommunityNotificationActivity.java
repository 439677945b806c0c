package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum notices (replies to and likes of the user's posts), newest first; a notice opens its
 * topic. Opening the screen marks the community row of the message tab read.
 */
public class CommunityNotificationActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean canLoadMore = true;

    private ArrayList<CommunityNotification> notifications = new ArrayList<>();

    public static Intent newIntent(Context context) {
        return new Intent(context, CommunityNotificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The community row of the message tab is chat user 1001.
        ChatController.getInstance().resendMessage(1001);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new NotificationsAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && canLoadMore && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    loadNotifications(notifications.size(), 20);
                }
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications(0, 10);
            }
        });

        refreshLayout.setRefreshing(true);
        loadNotifications(0, 10);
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
    private void loadNotifications(final int offset, int limit) {
        ApiClient.getInstance().fetchCommunityNotifications(offset, limit, new ApiCallback<List<CommunityNotification>>() {
            @Override
            public void onSuccess(List<CommunityNotification> data) {
                refreshLayout.setRefreshing(false);
                if (offset == 0) {
                    notifications.clear();
                }
                notifications.addAll(data);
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

    /**
     * A notice names only its topic's id, so the topic is fetched before its screen opens.
     */
    private void openTopic(int topicId) {
        ApiClient.getInstance().fetchTopic(topicId, new ApiCallback<Topic>() {
            @Override
            public void onSuccess(Topic topic) {
                startActivity(TopicActivity.createIntent(CommunityNotificationActivity.this, topic));
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    private class NotificationsAdapter extends RecyclerView.Adapter<TextViewHolder> {

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TextViewHolder(LayoutInflater.from(CommunityNotificationActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, int position) {
            final CommunityNotification notification = notifications.get(position);
            holder.bind(notification.getMessage());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTopic(notification.getTopicId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
    }
}
