/*
 * Pairs a protocol chat message with its local MessageStatus; both fields start null and are set
 * only through the setters.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;

public class ChatEntry {

    private ChatMessage message;

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    private MessageStatus status;

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }
}
