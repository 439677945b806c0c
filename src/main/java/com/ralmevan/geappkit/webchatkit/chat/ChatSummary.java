package com.ralmevan.geappkit.webchatkit.chat;

/**
 * Mutable holder with no validation. The unread count and the updated time (unix seconds, the
 * store's "updated" column) start at 0 and label at null.
 */
public class ChatSummary {

    private int chatId;
    private int userId;
    private String label;
    private int unreadCount;
    private int updated;

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }
}
