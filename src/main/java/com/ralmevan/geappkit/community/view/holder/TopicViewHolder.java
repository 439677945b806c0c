/*
 * Inflates a topic list row and fills in the title, the author's nickname and the board name from
 * a SimpleTopic. The author and board views are handed out so the adapter can attach separate tap
 * handlers to them.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.SimpleTopic;

/**
 * A topic row: its title, its author and its board (each of the last two a tap target).
 */
public class TopicViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView user;
    private final TextView node;

    public TopicViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_topic, parent, false));
        title = itemView.findViewById(R.id.topic_title);
        user = itemView.findViewById(R.id.topic_user);
        node = itemView.findViewById(R.id.topic_node);
    }

    public void bind(SimpleTopic topic) {
        title.setText(topic.getTitle());
        // A topic without an embedded user or node clears that field instead of failing, which
        // also wipes text left by a recycled row.
        user.setText(topic.getUser() != null ? topic.getUser().getNickname() : null);
        node.setText(topic.getNode() != null ? topic.getNode().getName() : null);
    }

    public View getUserView() {
        return user;
    }

    public View getNodeView() {
        return node;
    }
}
