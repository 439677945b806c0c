/*
 * Fills a topic page's header in two stages. bind(SimpleTopic) shows what a list already knows and
 * blanks the body; bind(Topic) repeats that and adds the body once the full topic arrives. The
 * user and board views are exposed for tap handling.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.model.Topic;

/**
 * The head of a topic's page: its title, author and board, and its text once the whole topic has
 * loaded (a note in its place once the topic is deleted).
 */
public class TopicHeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView user;
    private final TextView node;
    private final TextView content;

    public TopicHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_topic_header, parent, false));
        title = itemView.findViewById(R.id.topic_header_title);
        user = itemView.findViewById(R.id.topic_header_user);
        node = itemView.findViewById(R.id.topic_header_node);
        content = itemView.findViewById(R.id.topic_header_content);
    }

    public void bind(SimpleTopic topic) {
        title.setText(topic.getTitle());
        user.setText(topic.getUser() != null ? topic.getUser().getNickname() : null);
        node.setText(topic.getNode() != null ? topic.getNode().getName() : null);
        // Blanking the body stops a recycled header from showing another topic's text before the
        // full topic loads.
        content.setText(null);
    }

    public void bind(Topic topic) {
        // The cast selects the list overload; without it this call would resolve to this same
        // method and recurse.
        bind((SimpleTopic) topic);
        content.setText(topic.isDeleted() ? itemView.getContext().getString(R.string.topic_deleted) : topic.getContent());
    }

    public View getUserView() {
        return user;
    }

    public View getNodeView() {
        return node;
    }
}
