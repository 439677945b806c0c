/*
 * Keeps user records in memory, reading them through from ChatStore, and asks ApiProvider to load
 * a user again when the stored copy is old. refreshUser and updateUser read a user from the store
 * again and send "kChatUserCacheChangedNotification" with the user id. updateUser also passes a
 * new avatar to ChatMessageManager so the open messages show it.
 */
package com.ralmevan.geappkit.webchatkit.cache;

import android.content.Intent;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UserCache {

    private static UserCache instance;
    private static final Object instanceLock = new Object();

    private ConcurrentMap<Integer, ChatUser> users;

    public static UserCache getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new UserCache();
            }
            return instance;
        }
    }

    private UserCache() {
        users = new ConcurrentHashMap<>();
    }

    // Methods
    public ChatUser getUser(int userId) {
        ChatUser user = users.get(userId);
        // On a miss the store is asked. A user found there is cached and, when stale, loaded again
        // through ApiProvider. A user missing from both is not cached, so the store is asked again
        // on the next call.
        if (user == null) {
            user = ChatStore.getInstance().getUser(userId);
            if (user != null) {
                users.put(userId, user);

                // Download
                int lastUpdated = ChatTimeFormatter.toSeconds(user.getUpdated());
                if (user.getAvatar() == null) {
                    // Expire after 1d
                    int diff = ChatTimeFormatter.currentTime() - lastUpdated;
                    if (diff > 86400) {
                        ApiProvider.getInstance().loadUser(userId);
                    }
                } else {
                    // Expire after 30d
                    int diff = ChatTimeFormatter.currentTime() - lastUpdated;
                    if (diff > 2592000) {
                        ApiProvider.getInstance().loadUser(userId);
                    }
                }
            }
        }
        return user;
    }

    public void refreshUser(int userId) {
        // When the store has no record, the old cached entry stays, yet the broadcast is still
        // sent.
        ChatUser user = ChatStore.getInstance().getUser(userId);
        if (user != null) {
            users.put(userId, user);
        }

        Intent intent = new Intent("kChatUserCacheChangedNotification");
        intent.putExtra("user_id", userId);
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void updateUser(int userId) {
        ChatUser oldUser = users.get(userId);
        if (oldUser != null) {
            // The old entry is dropped first, so if the store no longer has the user, nothing is
            // cached for that id afterwards.
            users.remove(userId);
        }

        ChatUser newUser = ChatStore.getInstance().getUser(userId);
        if (newUser != null) {
            newUser.markSynced();
            users.put(userId, newUser);

            // Reload avatar
            if (!TextUtils.isEmpty(newUser.getAvatar())) {
                if (oldUser != null) {
                    if (!newUser.getAvatar().equals(oldUser.getAvatar())) {
                        ChatMessageManager.getInstance().updateSenderAvatar(userId, newUser.getAvatar());
                    }
                } else {
                    ChatMessageManager.getInstance().updateSenderAvatar(userId, newUser.getAvatar());
                }
            }
        }

        Intent intent = new Intent("kChatUserCacheChangedNotification");
        intent.putExtra("user_id", userId);
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

}
