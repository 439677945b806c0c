/*
 * Binds a Reply into an author line and a text line, and decides on each bind whether the text is
 * a tap target that reports the mentioned nickname to a listener. Because rows are recycled, every
 * bind either sets or clears the click listener.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.Reply;

/**
 * A reply under a topic: its author (marked when it is the topic's author) and its text. A reply
 * to another reply starts with "@nickname"; tapping the text then hands that nickname on. A deleted
 * reply shows a note in place of its text.
 */
public class ReplyViewHolder extends RecyclerView.ViewHolder {

    public interface OnUserClickListener {
        void onUserClick(String nickname);
    }

    private final TextView user;
    private final TextView content;

    public ReplyViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_reply, parent, false));
        user = itemView.findViewById(R.id.reply_user);
        content = itemView.findViewById(R.id.reply_content);
    }

    public void bind(Reply reply, String topicAuthor, final OnUserClickListener listener) {
        String nickname = reply.getUser() != null ? reply.getUser().getNickname() : null;
        // A reply by the topic's author gets its nickname wrapped by the topic_author_mark format
        // string.
        if (nickname != null && nickname.equals(topicAuthor)) {
            nickname = itemView.getContext().getString(R.string.topic_author_mark, nickname);
        }
        user.setText(nickname);

        final String text = reply.isDeleted() ? itemView.getContext().getString(R.string.reply_deleted) : reply.getContent();
        content.setText(text);
        // The first space must come after index 1, so "@ann hi" yields "ann", while "@ hi" or a
        // bare "@ann" stays unclickable.
        if (text != null && text.startsWith("@") && text.indexOf(' ') > 1) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The nickname runs from after the @ up to the first space.
                    listener.onUserClick(text.substring(1, text.indexOf(' ')));
                }
            });
        } else {
            // Clearing both the listener and clickability undoes the setup a recycled row may
            // still carry from an earlier mention.
            content.setOnClickListener(null);
            content.setClickable(false);
        }
    }

    public View getUserView() {
        return user;
    }
}
