/*
 * Binds plain incoming text rows with exactly the base holder's behavior: its bindMessage override
 * only forwards to the base, and onBind casts the library message to ChatMessage.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;

import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.stfalcon.chatkit.commons.models.IMessage;

public class ChatIncomingTextMessageViewHolder extends ChatBaseIncomingMessageViewHolder {

    public ChatIncomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
