/*
 * Inflates a row for one of a user's replies and shows its text above the title of its embedded
 * topic.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.UserReply;

/**
 * A reply on someone's list of replies: its text and the title of the topic it answers.
 */
public class UserReplyViewHolder extends RecyclerView.ViewHolder {

    private final TextView content;
    private final TextView topic;

    public UserReplyViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_user_reply, parent, false));
        content = itemView.findViewById(R.id.user_reply_content);
        topic = itemView.findViewById(R.id.user_reply_topic);
    }

    public void bind(UserReply reply) {
        content.setText(reply.getContent());
        // When the server omits the embedded topic, the title line is cleared rather than read
        // through null, so a recycled row shows no stale title.
        topic.setText(reply.getTopic() != null ? reply.getTopic().getTitle() : null);
    }
}
