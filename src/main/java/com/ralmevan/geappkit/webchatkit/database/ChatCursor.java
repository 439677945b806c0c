/*
 * Turns the row a cursor currently points at into one of the chat model objects. Each getter reads
 * columns by name from that single row, so the caller must first move the cursor onto a valid row
 * and close it afterwards. ChatStore creates the cursors in its queries and picks the getter that
 * matches the table it queried.
 */
package com.ralmevan.geappkit.webchatkit.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatEntry;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMarker;

/**
 * Wraps a plain Cursor so that callers can read rows as model objects. The getters look columns up
 * by name, so the query must include every column they read. ChatStore's queries pass a null
 * column list, which selects all columns.
 */
public class ChatCursor extends CursorWrapper {
    public ChatCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads a row of the chat table. The chat's label comes from the "message" column.
     */
    public ChatSummary getChat() {
        ChatSummary chat = new ChatSummary();
        // The "message_count" column holds the unread count and "updated" the updated time.
        // toChatValues writes them the same way.
        chat.setChatId(getInt(getColumnIndex("id")));
        chat.setUserId(getInt(getColumnIndex("user_id")));
        chat.setLabel(getString(getColumnIndex("message")));
        chat.setUnreadCount(getInt(getColumnIndex("message_count")));
        chat.setUpdated(getInt(getColumnIndex("updated")));
        return chat;
    }

    /**
     * Reads a row of the chat_message table. Sender, receiver and id come straight from the stored
     * columns.
     */
    public ChatMessage getChatMessage() {
        ChatMessage.Builder builder = ChatMessage.newBuilder();
        builder.setMessageId(getInt(getColumnIndex("id")));
        builder.setSenderId(getInt(getColumnIndex("from_user_id")));
        builder.setReceiverId(getInt(getColumnIndex("to_user_id")));
        builder.setType(getInt(getColumnIndex("type")));
        builder.setContent(getString(getColumnIndex("content")));
        builder.setCreated(getInt(getColumnIndex("created")));
        return builder.build();
    }

    /**
     * Reads a row of the chat_send_message table, which has no sender column, so the caller
     * supplies the sender id. The receiver comes from "user_id", and the stored status number is
     * mapped back through MessageStatus.fromValue.
     */
    public ChatEntry getSendMessage(int fromUserId) {
        ChatEntry entry = new ChatEntry();
        ChatMessage.Builder builder = ChatMessage.newBuilder();
        builder.setMessageId(getInt(getColumnIndex("id")));
        builder.setSenderId(fromUserId);
        builder.setReceiverId(getInt(getColumnIndex("user_id")));
        builder.setType(getInt(getColumnIndex("type")));
        builder.setContent(getString(getColumnIndex("content")));
        builder.setCreated(getInt(getColumnIndex("created")));
        entry.setMessage(builder.build());
        entry.setStatus(MessageStatus.fromValue(getInt(getColumnIndex("status"))));
        return entry;
    }

    /**
     * Reads a row of the chat_user table. The date columns hold seconds, as written through
     * ChatTimeFormatter.toSeconds, and are turned back into Date objects. Any value above zero in
     * "blocking" or "reviewing" counts as true.
     */
    public ChatUser getChatUser() {
        ChatUser user = new ChatUser();
        user.setId(getInt(getColumnIndex("id")));
        user.setUsername(getString(getColumnIndex("username")));
        user.setAvatar(getString(getColumnIndex("avatar")));
        user.setDateJoined(
                ChatTimeFormatter.toDate(getInt(getColumnIndex("date_joined"))));
        user.setBlocking(getInt(getColumnIndex("blocking")) > 0);
        user.setReviewing(getInt(getColumnIndex("reviewing")) > 0);
        user.setUpdated(
                ChatTimeFormatter.toDate(getInt(getColumnIndex("updated"))));
        return user;
    }

    /**
     * Reads a row of the delete_message table. The row's own id column is not used; only the user
     * id and the marked message id are copied.
     */
    public DeleteMarker getDeleteMarker() {
        DeleteMarker.Builder builder = DeleteMarker.newBuilder();
        builder.setUserId(getInt(getColumnIndex("chat_user_id")));
        builder.setMessageId(getInt(getColumnIndex("message_id")));
        return builder.build();
    }
}
