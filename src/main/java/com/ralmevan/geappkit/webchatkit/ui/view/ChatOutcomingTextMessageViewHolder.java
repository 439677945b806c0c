package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;

import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * Outgoing text row. It toggles between the status label and the time depending on the id.
 */
public class ChatOutcomingTextMessageViewHolder extends ChatBaseOutcomingMessageViewHolder {

    public ChatOutcomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
        // Exactly one of the two is visible: the status for positive ids, the time otherwise.
        if (chatMessage.getId() > 0) {
            time.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
