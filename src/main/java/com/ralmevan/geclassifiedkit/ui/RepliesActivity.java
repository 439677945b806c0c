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
import com.ralmevan.geappkit.community.model.ReplyWithTopic;
import com.ralmevan.geappkit.community.view.holder.UserReplyViewHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's replies, newest first, each with its topic, which a tap opens.
 */
public class RepliesActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean canLoadMore = true;

    private ArrayList<ReplyWithTopic> replies = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, RepliesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new RepliesAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && canLoadMore && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    loadReplies(replies.size(), 20);
                }
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReplies(0, 10);
            }
        });

        refreshLayout.setRefreshing(true);
        loadReplies(0, 10);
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
    private void loadReplies(final int offset, int limit) {
        ApiClient.getInstance().fetchMyRepliesWithTopic(offset, limit, new ApiCallback<List<ReplyWithTopic>>() {
            @Override
            public void onSuccess(List<ReplyWithTopic> data) {
                refreshLayout.setRefreshing(false);
                if (offset == 0) {
                    replies.clear();
                }
                replies.addAll(data);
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

    private class RepliesAdapter extends RecyclerView.Adapter<UserReplyViewHolder> {

        @Override
        public UserReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserReplyViewHolder(LayoutInflater.from(RepliesActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(UserReplyViewHolder holder, int position) {
            final ReplyWithTopic reply = replies.get(position);
            holder.bind(reply);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(TopicActivity.createIntent(RepliesActivity.this, reply.getTopic()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return replies.size();
        }
    }
}
