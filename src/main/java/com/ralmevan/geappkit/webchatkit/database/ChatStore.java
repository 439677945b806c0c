/*
 * Keeps a local copy of one user's chat data in a per-user SQLite file: chat summaries, received
 * messages, an outbox of messages being sent, cached user profiles and delete markers. One shared
 * instance serves the whole process. open or openForUser must run before any other method, since
 * the database field is null until then. Reads go through queryRows or queryRowsOrdered, which
 * wrap the result in a ChatCursor that each method closes in a finally block. The userId stored by
 * open is used as the sender of outbox rows.
 */
package com.ralmevan.geappkit.webchatkit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatEntry;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMarker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatStore {
    /**
     * The single shared instance. It is created lazily and guarded by lock.
     */
    private static ChatStore instance;
    private static final Object lock = new Object();

    /**
     * Only creates the object; the database stays unopened until open is called.
     */
    public static ChatStore getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatStore();
            }
            return instance;
        }
    }

    /**
     * Null until open runs; each call to open replaces it with the newly opened file.
     */
    private SQLiteDatabase database;
    /**
     * The owner of the open database. Outbox rows have no sender column, so this value is used as
     * their sender when they are read back.
     */
    private int userId;

    private ChatStore() {
    }

    /**
     * Uses the application context held by AppContextHolder.
     */
    public void openForUser(int userId) {
        open(AppContextHolder.getInstance().getContext(), userId);
    }

    /**
     * The file name comes from the user id; for example, user 42 gets "42.sqlite", and Locale.US
     * keeps the digits ASCII. getWritableDatabase creates or upgrades the file through
     * ChatDatabaseHelper.
     */
    public void open(Context context, int userId) {
        this.userId = userId;
        String databaseName = String.format(Locale.US, "%d.sqlite", userId);
        database = new ChatDatabaseHelper(context, databaseName).getWritableDatabase();
    }

    public void close() {
        // The checks let close be called more than once, and before any open.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Looks the chat up by the other user's id, not by chat id. If a row exists, its chat id is
     * returned and the passed summary is not written. For example, if user 7 already has chat 3,
     * the result is 3. Otherwise the row is inserted and the new rowid is returned, or -1 if the
     * insert fails.
     */
    public int saveChat(ChatSummary chat) {
        ChatCursor cursor = queryRows("chat", USER_ID_WHERE_CLAUSE, new String[]{
                Integer.toString(chat.getUserId())});
        try {
            if (cursor.getCount() == 0) {
                ContentValues values = toChatValues(chat);
                return (int) database.insert("chat", null, values);
            } else {
                cursor.moveToFirst();
                ChatSummary entry = cursor.getChat();
                return entry.getChatId();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Matches by chat id and returns true whatever the number of rows changed. toChatValues has no
     * id, so the id itself never changes.
     */
    public boolean updateChat(ChatSummary chat) {
        ContentValues values = toChatValues(chat);
        database.update("chat", values, ID_WHERE_CLAUSE, new String[]{
                Integer.toString(chat.getChatId())});
        return true;
    }

    public boolean deleteChat(int chatId) {
        return database.delete("chat", ID_WHERE_CLAUSE, new String[]{
                Integer.toString(chatId)}) > 0;
    }

    /**
     * On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and an empty
     * list comes back. There is no ORDER BY, so the order is whatever SQLite returns.
     */
    public List<ChatSummary> getAllChats() {
        List<ChatSummary> chats = new ArrayList<>();
        ChatCursor cursor = queryRows("chat", null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                chats.add(cursor.getChat());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return chats;
    }

    /**
     * Skips messages whose id is already stored and reports true without overwriting them. New
     * rows keep the given id, so insert returns that id as the rowid. A message with id 0 is
     * therefore stored but reported as false.
     */
    public boolean saveMessage(ChatMessage chatMessage) {
        ChatCursor cursor = queryRows("chat_message", ID_WHERE_CLAUSE, new String[]{
                Integer.toString(chatMessage.getMessageId())});
        try {
            if (cursor.getCount() == 0) {
                ContentValues values = toMessageValues(chatMessage);
                return database.insert("chat_message", null, values) > 0;
            } else {
                return true;
            }
        } finally {
            cursor.close();
        }
    }

    public boolean deleteMessagesForUser(int userId) {
        // Remember the newest message id so that older messages are treated as deleted
        int lastMessageId = getLastMessageIdForUser(userId);
        // With no stored messages the id is 0, and any existing marker is left as it is.
        if (lastMessageId > 0) {
            setDeleteMarker(userId, lastMessageId);
        }
        // Both placeholders get the same user id, which removes the messages sent and received by
        // that user. The outbox is not touched here.
        return database.delete("chat_message", DELETE_MESSAGES_FOR_USER_CLAUSE, new String[] {
                Integer.toString(userId),
                Integer.toString(userId)}) > 0;
    }

    /**
     * Sorting "id DESC" with limit "1" yields the highest id of all messages, or 0 when the table
     * is empty.
     */
    public int getLastMessageId() {
        ChatCursor cursor = queryRowsOrdered(
                "chat_message", null, null, LAST_MESSAGE_ORDER, "1");
        try {
            if (cursor.getCount() == 0) {
                return 0;
            }
            cursor.moveToFirst();
            ChatMessage message = cursor.getChatMessage();
            return message.getMessageId();

        } finally {
            cursor.close();
        }
    }

    public int getLastMessageIdForUser(int userId) {
        // Same as getLastMessageId, but limited to messages sent by or to the user.
        ChatCursor cursor = queryRowsOrdered(
                "chat_message", MESSAGES_FOR_USER_CLAUSE, new String[] {
                        Integer.toString(userId),
                        Integer.toString(userId)}, LAST_MESSAGE_ORDER, "1");
        try {
            if (cursor.getCount() == 0) {
                return 0;
            }
            cursor.moveToFirst();
            ChatMessage message = cursor.getChatMessage();
            return message.getMessageId();

        } finally {
            cursor.close();
        }
    }

    /**
     * Collects messages in both directions, with no ordering applied.
     */
    public List<ChatMessage> getMessagesForUser(int userId) {
        List<ChatMessage> messages = new ArrayList<>();
        ChatCursor cursor = queryRows("chat_message", MESSAGES_FOR_USER_CLAUSE, new String[] {
                Integer.toString(userId),
                Integer.toString(userId)});
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                messages.add(cursor.getChatMessage());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    // True only when messages exist in both directions with the given user
    public boolean hasConversation(int userId) {
        boolean hasMessageFrom;
        // The order and limit only keep the query to one row; the result is used as an existence
        // test.
        ChatCursor messages = queryRowsOrdered(
                "chat_message", MESSAGES_FROM_USER_CLAUSE, new String[]{
                        Integer.toString(userId)}, LAST_MESSAGE_ORDER, "1");
        try {
            hasMessageFrom = messages.getCount() > 0;
        } finally {
            messages.close();
        }
        boolean hasMessageTo;
        messages = queryRowsOrdered(
                "chat_message", MESSAGES_TO_USER_CLAUSE, new String[]{
                        Integer.toString(userId)}, LAST_MESSAGE_ORDER, "1");
        try {
            hasMessageTo = messages.getCount() > 0;
        } finally {
            messages.close();
        }
        return hasMessageFrom && hasMessageTo;
    }

    /**
     * The row gets a new id from SQLite; the message's own id and sender are not stored. Returns
     * that id, or -1 if the insert fails.
     */
    public int insertSendMessage(ChatMessage chatMessage) {
        ContentValues values = toSendMessageValues(chatMessage);
        return (int) database.insert("chat_send_message", null, values);
    }

    public boolean updateSendMessageContent(int id, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        database.update("chat_send_message", values, ID_WHERE_CLAUSE, new String[] {
                Integer.toString(id)
        });
        return true;
    }

    /**
     * The status is stored as its numeric value and read back through MessageStatus.fromValue.
     */
    public boolean updateSendMessageStatus(int id, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.toString(status.getValue()));
        database.update("chat_send_message", values, ID_WHERE_CLAUSE, new String[] {
                Integer.toString(id)
        });
        return true;
    }

    public boolean deleteSendMessage(int id) {
        return database.delete("chat_send_message", ID_WHERE_CLAUSE, new String[] {
                Integer.toString(id)
        }) > 0;
    }

    /**
     * "user_id" in the outbox is the receiver, so this clears every queued message to that user.
     */
    public boolean deleteSendMessagesForUser(int userId) {
        return database.delete("chat_send_message", USER_ID_WHERE_CLAUSE, new String[] {
                Integer.toString(userId)
        }) > 0;
    }

    /**
     * Returns null when no row has the id. The sender is filled in from the store's own userId.
     */
    public ChatEntry getSendMessage(int id) {
        ChatCursor cursor = queryRows("chat_send_message", ID_WHERE_CLAUSE, new String[] {
                Integer.toString(id)
        });
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getSendMessage(userId);
        } finally {
            cursor.close();
        }
    }

    /**
     * The parameter is the receiver being filtered on, while this.userId, the database owner, is
     * passed as the sender of each row.
     */
    public List<ChatEntry> getSendMessagesForUser(int userId) {
        List<ChatEntry> messages = new ArrayList<>();
        ChatCursor cursor = queryRows("chat_send_message", USER_ID_WHERE_CLAUSE, new String[] {
                Integer.toString(userId)
        });
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                messages.add(cursor.getSendMessage(this.userId));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Sets the passed object's updated time to now before writing it. The row is then inserted or
     * updated by user id. Always returns true.
     */
    public boolean saveUser(ChatUser user) {
        user.setUpdated(new Date());
        ChatUser existing = getUser(user.getId());
        if (existing == null) {
            ContentValues values = toUserValues(user);
            database.insert("chat_user", null, values);
        } else {
            ContentValues values = toUserValues(user);
            database.update("chat_user", values, ID_WHERE_CLAUSE, new String[]{
                    Integer.toString(user.getId())});
        }
        return true;
    }

    /**
     * Changes only the name, avatar and updated time, the last stored in seconds. Returns false if
     * the user is not cached, and no row is created then.
     */
    public boolean updateUserProfile(int userId, String username, String avatar) {
        ChatUser existing = getUser(userId);
        if (existing != null) {
            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("avatar", avatar);
            values.put("updated", Integer.toString(ChatTimeFormatter.toSeconds(new Date())));
            database.update("chat_user", values, ID_WHERE_CLAUSE, new String[]{
                    Integer.toString(userId)});
            return true;
        } else {
            return false;
        }
    }

    public ChatUser getUser(int userId) {
        ChatCursor cursor = queryRows("chat_user", ID_WHERE_CLAUSE, new String[] {
                Integer.toString(userId)
        });
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getChatUser();
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps one marker per user: it inserts the first one and afterwards only replaces its message
     * id. Always returns true.
     */
    public boolean setDeleteMarker(int userId, int messageId) {
        if (getDeleteMarker(userId) == null) {
            ContentValues values = new ContentValues();
            values.put("chat_user_id", Integer.toString(userId));
            values.put("message_id", Integer.toString(messageId));
            database.insert("delete_message", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("message_id", Integer.toString(messageId));
            database.update("delete_message", values, CHAT_USER_ID_WHERE_CLAUSE, new String[] {
                    Integer.toString(userId)});
        }
        return true;
    }

    // Removes the marker once a message at or beyond the marked id is known
    public boolean clearDeleteMarkerUpTo(int userId, int messageId) {
        DeleteMarker marker = getDeleteMarker(userId);
        // The && stops early, so the delete runs only when a marker exists and its id is at or
        // below messageId. For example, with a marker of 120, messageId 118 returns false and
        // keeps the marker, while 120 deletes it and returns true.
        return marker != null && marker.getMessageId() <= messageId && database.delete(
                "delete_message", CHAT_USER_ID_WHERE_CLAUSE, new String[] {
                        Integer.toString(userId)}) > 0;
    }

    public DeleteMarker getDeleteMarker(int userId) {
        ChatCursor cursor = queryRows("delete_message", CHAT_USER_ID_WHERE_CLAUSE, new String[] {
                Integer.toString(userId)
        });
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getDeleteMarker();
        } finally {
            cursor.close();
        }
    }

    public List<DeleteMarker> getAllDeleteMarkers() {
        List<DeleteMarker> markers = new ArrayList<>();
        ChatCursor cursor = queryRows("delete_message", null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                markers.add(cursor.getDeleteMarker());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return markers;
    }

    /**
     * A null column list selects every column, which the ChatCursor getters rely on. The caller
     * owns the returned cursor and must close it.
     */
    private ChatCursor queryRows(String table, String where, String[] whereArgs) {
        Cursor wrapped = database.query(table, null, where, whereArgs, null, null, null, null);
        return new ChatCursor(wrapped);
    }

    private ChatCursor queryRowsOrdered(
            String table, String where, String[] whereArgs, String orderBy, String limit) {
        Cursor wrapped = database.query(
                table, null, where, whereArgs, null, null, orderBy, limit);
        return new ChatCursor(wrapped);
    }

    private static final String ID_WHERE_CLAUSE = "id = ?";
    private static final String USER_ID_WHERE_CLAUSE = "user_id = ?";
    private static final String CHAT_USER_ID_WHERE_CLAUSE = "chat_user_id = ?";
    /**
     * Has two placeholders, so callers pass the same user id twice.
     */
    private static final String MESSAGES_FOR_USER_CLAUSE = "from_user_id = ? OR to_user_id = ?";
    private static final String MESSAGES_FROM_USER_CLAUSE = "from_user_id = ?";
    private static final String MESSAGES_TO_USER_CLAUSE = "to_user_id = ?";
    private static final String DELETE_MESSAGES_FOR_USER_CLAUSE = "from_user_id = ? OR to_user_id = ?";
    private static final String LAST_MESSAGE_ORDER = "id DESC";

    /**
     * Leaves out the id, so an insert gets a new rowid and an update keeps the old one. Numbers
     * are written as decimal strings; the INTEGER columns' type affinity stores them as integers.
     */
    private static ContentValues toChatValues(ChatSummary chat) {
        ContentValues values = new ContentValues();
        values.put("user_id", Integer.toString(chat.getUserId()));
        values.put("message", chat.getLabel());
        values.put("message_count", Integer.toString(chat.getUnreadCount()));
        values.put("updated", Integer.toString(chat.getUpdated()));
        return values;
    }

    private static ContentValues toMessageValues(ChatMessage chatMessage) {
        ContentValues values = new ContentValues();
        values.put("id", Integer.toString(chatMessage.getMessageId()));
        values.put("from_user_id", Integer.toString(chatMessage.getSenderId()));
        values.put("to_user_id", Integer.toString(chatMessage.getReceiverId()));
        values.put("type", Integer.toString(chatMessage.getType()));
        values.put("content", chatMessage.getContent());
        values.put("created", Integer.toString(chatMessage.getCreated()));
        return values;
    }

    /**
     * The receiver goes into "user_id". The message id and sender are dropped, and the status
     * always starts as ChatMessageStatusSending.
     */
    private static ContentValues toSendMessageValues(ChatMessage chatMessage) {
        ContentValues values = new ContentValues();
        values.put("user_id", Integer.toString(chatMessage.getReceiverId()));
        values.put("type", Integer.toString(chatMessage.getType()));
        values.put("content", chatMessage.getContent());
        values.put("status", Integer.toString(MessageStatus.ChatMessageStatusSending.getValue()));
        values.put("created", Integer.toString(chatMessage.getCreated()));
        return values;
    }

    /**
     * Dates are stored as seconds through ChatTimeFormatter, and the flags as 1 or 0, matching how
     * getChatUser reads them.
     */
    private static ContentValues toUserValues(ChatUser chatUser) {
        ContentValues values = new ContentValues();
        values.put("id", Integer.toString(chatUser.getId()));
        values.put("username", chatUser.getUsername());
        values.put("avatar", chatUser.getAvatar());
        values.put("date_joined", Integer.toString(ChatTimeFormatter.toSeconds(chatUser.getDateJoined())));
        values.put("blocking", Integer.toString(chatUser.isBlocking() ? 1 : 0));
        values.put("reviewing", Integer.toString(chatUser.isReviewing() ? 1 : 0));
        values.put("updated", Integer.toString(ChatTimeFormatter.toSeconds(chatUser.getUpdated())));
        return values;
    }
}
