package com.ralmevan.geappkit.webchatkit.chat;

import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;

/**
 * Both fields stay null until set; nothing here fills them.
 */
public class ChatEntry {

    private ChatMessage user;

    public ChatMessage getUser() {
        return user;
    }

    public void setUser(ChatMessage user) {
        this.user = user;
    }

    private MessageStatus status;

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }
}
