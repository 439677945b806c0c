/*
 * Holds one process-wide, in-memory list of chat summaries loaded from ChatStore. Each change to
 * the list is announced through BroadcastHub with the "kChatCacheChangedNotification" action, so
 * screens can read the list again through getItems. The list is wrapped by
 * Collections.synchronizedList, and readers get a copy of it rather than the list itself.
 */
package com.ralmevan.geappkit.webchatkit.cache;

import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatListCache {

    private static ChatListCache instance;
    private static final Object instanceLock = new Object();
    private List<ChatSummary> items;

    public static ChatListCache getInstance() {
        // The lock makes sure only one instance is created, even when several threads make the
        // first call at the same time.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ChatListCache();
            }
            return instance;
        }
    }

    private ChatListCache() {
        items = Collections.synchronizedList(new ArrayList<ChatSummary>());
    }

    // Methods
    public void reload() {
        // The list is cleared before the store is read, so it ends up holding exactly what
        // getAllChats returns, in that order, and one broadcast covers the whole reload.
        items.clear();

        List<ChatSummary> summaries = ChatStore.getInstance().getAllChats();
        items.addAll(summaries);

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clear() {
        items.clear();

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public List<ChatSummary> getItems() {
        // A new ArrayList lets callers sort or change it without touching the cache, but the
        // summary objects in it are the cached ones.
        ArrayList<ChatSummary> newList = new ArrayList<>();
        newList.addAll(items);
        return newList;
    }

    public void addItem(ChatSummary object) {
        // Index 0 puts the new chat at the head of the list.
        items.add(0, object);

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void updateItem(ChatSummary summary) {
        // Only the first summary with the same chat id is changed, and it is changed in place; the
        // broadcast below is sent even when no summary matches.
        for (ChatSummary obj : items) {
            if (obj.getChatId() == summary.getChatId()) {
                obj.setLabel(summary.getLabel());
                obj.setUnreadCount(summary.getUnreadCount());
                obj.setUpdated(summary.getUpdated());

                break;
            }
        }

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void removeItem(int chatId) {
        // The broadcast is sent only when a summary was found and removed.
        for (ChatSummary obj : items) {
            if (obj.getChatId() == chatId) {
                items.remove(obj);

                Intent intent = new Intent("kChatCacheChangedNotification");
                BroadcastHub.getInstance().sendBroadcast(intent);
                break;
            }
        }
    }

    public ChatSummary findItem(int dialogId) {
        for (ChatSummary obj : items) {
            // Matches on the user id, not the chat id, and returns the cached object itself, or
            // null when none matches.
            if (obj.getUserId() == dialogId) {
                return obj;
            }
        }
        return null;
    }
}
