package com.ralmevan.geappkit.webchatkit.chat;

import com.ralmevan.geappkit.webchatkit.remote.model.message.ServerMessage;

/**
 * Both fields stay null until set; nothing here fills them.
 */
public class ChatEntry {

    private ServerMessage user;

    public ServerMessage getUser() {
        return user;
    }

    public void setUser(ServerMessage user) {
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
