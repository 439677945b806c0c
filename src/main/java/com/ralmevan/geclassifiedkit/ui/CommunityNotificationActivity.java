package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.session.AccountManager;

import java.util.List;

/**
 * The forum notices (replies to and likes of the user's posts), newest first; a notice opens its
 * topic. Opening the screen marks the community row of the message tab read.
 */
public class CommunityNotificationActivity extends PagedListActivity<CommunityNotification> {

    public static Intent newIntent(Context context) {
        return new Intent(context, CommunityNotificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The community row of the message tab is chat user 1001; its unread count is the account's.
        ChatController.getInstance().markAsRead(1001);
        AccountManager.getInstance().clearUnreadCommunityNotificationCount();

        setupList(new NotificationsAdapter());
    }

    @Override
    protected void fetch(int offset, int limit, ApiCallback<List<CommunityNotification>> callback) {
        ApiClient.getInstance().fetchCommunityNotifications(offset, limit, callback);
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
            final CommunityNotification notification = items.get(position);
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
            return items.size();
        }
    }
}
