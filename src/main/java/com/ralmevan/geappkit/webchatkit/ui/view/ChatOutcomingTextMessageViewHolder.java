package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;

import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;

/**
 * Outgoing text row. It toggles between the status label and s depending on the id.
 */
public class ChatOutcomingTextMessageViewHolder extends ChatBaseOutcomingMessageViewHolder {

    public ChatOutcomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
        // Exactly one of the two is visible: the status for positive ids, s otherwise.
        if (chatMessage.getId() > 0) {
            s.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
            s.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void b(Object message) {
        bindMessage((ChatMessage) message);
    }
}
