/*
 * Lists replies page by page, each paired with its topic. The paging base class calls fetch with
 * an offset and limit. The inner adapter reads the inherited items list both for the row count and
 * for binding. Tapping a row opens that row's topic.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.community.model.ReplyWithTopic;
import com.ralmevan.geappkit.community.view.holder.UserReplyViewHolder;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.List;

/**
 * The signed-in user's replies, newest first, each with its topic, which a tap opens.
 */
public class RepliesActivity extends PagedListActivity<ReplyWithTopic> {

    public static Intent createIntent(Context context) {
        return new Intent(context, RepliesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupList(new RepliesAdapter());
    }

    @Override
    protected void fetch(int offset, int limit, ApiCallback<List<ReplyWithTopic>> callback) {
        // The offset and limit are passed straight through, and the callback comes from the base
        // class, so results and errors return there unchanged.
        ApiClient.getInstance().fetchMyRepliesWithTopic(offset, limit, callback);
    }

    private class RepliesAdapter extends RecyclerView.Adapter<UserReplyViewHolder> {

        @Override
        public UserReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserReplyViewHolder(LayoutInflater.from(RepliesActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(UserReplyViewHolder holder, int position) {
            // The row's model is held in a final local so that the click listener created below
            // captures this row. A recycled holder gets a fresh listener on every bind, so a tap
            // never opens an earlier row's topic.
            final ReplyWithTopic reply = items.get(position);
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
            // This reads the same list as onBindViewHolder, so every position asked for indexes an
            // existing element.
            return items.size();
        }
    }
}
