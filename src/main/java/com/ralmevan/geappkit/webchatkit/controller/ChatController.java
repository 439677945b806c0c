/*
 * Coordinates the stored chat data (ChatStore), the in-memory chat list and user caches, the
 * message list of the open conversation (ChatMessageManager) and image files. openForUser opens
 * the store for one user, prepares that user's file directory and reloads the chat list; clearAll
 * resets the message manager, clears the list cache and closes the store. Summary changes are
 * written to ChatStore first, and ChatListCache is touched only when the store reports success.
 * receiveMessage is the central path: it saves a message, builds a display message if that
 * conversation is current, then creates or updates the summary for the other party.
 */
package com.ralmevan.geappkit.webchatkit.controller;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralmevan.geappkit.webchatkit.api.ImageDownloader;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.cache.ChatMessageManager;
import com.ralmevan.geappkit.webchatkit.cache.UserCache;
import com.ralmevan.geappkit.webchatkit.chat.AvatarHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.chat.TextMessage;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geappkit.webchatkit.util.MessagePreview;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;

/**
 * Process-wide singleton with no fields of its own; every method works through other singletons.
 */
public class ChatController {
    private static ChatController sInstance;
    private static final Object sLock = new Object();

    /**
     * Synchronizing on sLock makes concurrent first calls share a single instance.
     */
    public static ChatController getInstance() {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new ChatController();
            }

            return sInstance;
        }
    }

    private ChatController() {

    }

    public void openForUser(int userId) {
        ChatStore.getInstance().openForUser(userId);
        FileProvider.getInstance().prepareDirectory(userId);
        ChatListCache.getInstance().reload();
    }

    public void clearAll() {
        ChatMessageManager.getInstance().reset();
        ChatListCache.getInstance().clear();
        ChatStore.getInstance().close();
    }

    /**
     * The store returns the new row id, and only a positive id counts as success. The id is copied
     * into item before caching, so the cached summary carries its stored id. On failure item keeps
     * its old chat id, such as 0, and the cache is left alone.
     */
    public boolean addChat(ChatSummary item) {
        int id = ChatStore.getInstance().saveChat(item);
        if (id > 0) {
            item.setChatId(id);
            ChatListCache.getInstance().addItem(item);
            return true;
        }

        return false;
    }

    public boolean deleteChat(ChatSummary item) {
        // If the stored row cannot be deleted, the cache and the messages are left as they were.
        boolean success = ChatStore.getInstance().deleteChat(item.getChatId());
        if (!success) {
            return false;
        }

        ChatListCache.getInstance().removeItem(item.getChatId());
        // Messages are removed by the other party's user id, covering both received and sent
        // messages.
        ChatStore.getInstance().deleteMessagesForUser(item.getUserId());
        ChatStore.getInstance().deleteSendMessagesForUser(item.getUserId());

        // The current chat id is compared with the user id, not the chat id, so the open
        // conversation is reset only when it belongs to this user.
        if (ChatMessageManager.getInstance().getCurrentChatId() == item.getUserId()) {
            ChatMessageManager.getInstance().reset();
        }

        return true;
    }

    public void markAsRead(int userId) {
        ChatSummary item = ChatListCache.getInstance().findItem(userId);
        if (item == null) {
            return;
        }
        // A new summary is built instead of changing the cached one, so the cache only changes if
        // the store update succeeds.
        ChatSummary summary = new ChatSummary();
        summary.setChatId(item.getChatId());
        summary.setUserId(item.getUserId());
        summary.setLabel(item.getLabel());
        summary.setUnreadCount(0);
        summary.setUpdated(item.getUpdated());
        if (ChatStore.getInstance().updateChat(summary)) {
            ChatListCache.getInstance().updateItem(summary);
        }
    }

    /**
     * Acts only for users who have a chat in the list and a stored user row. A write happens only
     * when the name or avatar differs, and TextUtils.equals treats two nulls as equal.
     */
    public void updateUser(int userId, String userName, String avatarUrl) {
        ChatSummary item = ChatListCache.getInstance().findItem(userId);
        if (item == null) {
            return;
        }

        ChatUser user = ChatStore.getInstance().getUser(userId);
        if (user == null) {
            return;
        }

        if (!TextUtils.equals(user.getAvatar(), avatarUrl)
            || !TextUtils.equals(user.getUsername(), userName)) {
            ChatStore.getInstance().updateUserProfile(userId, userName, avatarUrl);
            UserCache.getInstance().updateUser(userId);
        }
    }

    /**
     * Neither call's result is checked, so the store and the open conversation are updated
     * independently.
     */
    public void updateStatus(int localId, MessageStatus status) {
        ChatStore.getInstance().updateSendMessageStatus(localId, status);
        ChatMessageManager.getInstance().updateMessageStatus(localId, status);
    }

    public void deleteSendMessage(int localId) {
        ChatStore.getInstance().deleteSendMessage(localId);
        ChatMessageManager.getInstance().removeMessage(localId);
    }

    /**
     * Returns false only when the message cannot be saved. Later steps, including a failed summary
     * update or addChat, do not change the result.
     */
    public boolean receiveMessage(ChatMessage message, int localId) {
        boolean success = ChatStore.getInstance().saveMessage(message);
        if (!success) {
            return false;
        }

        if (ChatMessageManager.getInstance().getCurrentChatId() == message.getSenderId()
            || ChatMessageManager.getInstance().getCurrentChatId() == message.getReceiverId()) {
            com.ralmevan.geappkit.webchatkit.chat.ChatMessage cm =
                    new com.ralmevan.geappkit.webchatkit.chat.ChatMessage();
            cm.setId(0);
            cm.setMessageData(message);

            // Messages from the signed-in user take their name and avatar from UserProvider. Other
            // authors start with just their id, and the name and avatar are filled in only when
            // UserCache already has that user.
            if (message.getSenderId() == UserProvider.getInstance().getUserId()) {
                cm.setAuthor(new TextMessage(
                        Integer.toString(UserProvider.getInstance().getUserId()),
                        UserProvider.getInstance().getUsername(),
                        UserProvider.getInstance().getAvatarUrl()));
            }
            else {
                TextMessage author = new TextMessage(Integer.toString(message.getSenderId()));
                ChatUser user = UserCache.getInstance().getUser(message.getSenderId());
                if (user != null) {
                    author.setName(user.getUsername());
                    author.setAvatar(user.getAvatar());
                }
                cm.setAuthor(author);
            }

            if (message.getType() == ChatMessageType.ChatMessageTypeImage.getValue()) { // Image message
                AvatarHolder holder = new AvatarHolder();
                // A stored full image is shown if present. Otherwise the thumbnail embedded in the
                // message content is decoded, which may also yield null.
                Bitmap bitmap = FileProvider.getInstance().loadBitmap(message.getMessageId());
                if (bitmap == null) {
                    bitmap = ChatImageUtils.decodeThumbnail(message.getContent());
                }

                holder.setAvatar(bitmap);
                cm.setAvatarHolder(holder);

                // The download is started only when no image file exists for this message id, so a
                // stored image is not fetched again.
                if (!FileProvider.getInstance().hasImage(message.getMessageId())) {
                    ImageDownloader.getInstance().downloadImage(cm);
                }
            }
            else if (message.getType() == ChatMessageType.ChatMessageTypeListing.getValue()) { // Listing
                // For listing and user messages the content is used as the lookup key for
                // ApiProvider.
                cm.setListing(ApiProvider.getInstance().findMessage(message.getContent()));
            }
            else if (message.getType() == ChatMessageType.ChatMessageTypeUser.getValue()) {
                cm.setDialog(ApiProvider.getInstance().findDialog(message.getContent()));
            }

            // localId is handed on so the manager can replace the entry stored under that id.
            ChatMessageManager.getInstance().addMessageReplacingId(cm, localId);
        }

        // Outgoing message: the summary is keyed by the receiver. Its unread count is copied
        // unchanged, so 3 stays 3.
        if (message.getSenderId() == UserProvider.getInstance().getUserId()) { // Sending message
            ChatSummary item = ChatListCache.getInstance().findItem(message.getReceiverId());

            if (item != null) {
                ChatSummary si = new ChatSummary();
                si.setChatId(item.getChatId());
                si.setUserId(item.getUserId());
                si.setLabel(MessagePreview.buildPreview(message.getContent(), message.getType()));
                si.setUnreadCount(item.getUnreadCount());
                // The chat is updated as of the message's created time.
                si.setUpdated(message.getCreated());
                if (ChatStore.getInstance().updateChat(si)) {
                    ChatListCache.getInstance().updateItem(si);
                }
            } else {
                ChatSummary si = new ChatSummary();
                // Chat id 0 marks a summary with no stored row yet; addChat assigns the real
                // id.
                si.setChatId(0);
                si.setUserId(message.getReceiverId());
                si.setLabel(MessagePreview.buildPreview(message.getContent(), message.getType()));
                si.setUnreadCount(0);
                si.setUpdated(message.getCreated());
                // The result of addChat is ignored, so a failed insert still returns true.
                addChat(si);
            }

        } else { // Receiving message
            // Incoming message: the summary is keyed by the sender.
            ChatSummary item = ChatListCache.getInstance().findItem(message.getSenderId());
            if (item != null) {
                ChatSummary si = new ChatSummary();
                si.setChatId(item.getChatId());
                si.setUserId(item.getUserId());
                si.setLabel(MessagePreview.buildPreview(message.getContent(), message.getType()));
                si.setUpdated(message.getCreated());

                // If the displayed chat is either party, the count resets to 0. Otherwise it grows
                // by one, so 2 becomes 3.
                if (ChatMessageManager.getInstance().getDisplayedChatId() == message.getSenderId()
                    || ChatMessageManager.getInstance().getDisplayedChatId() == message.getReceiverId()) {
                    si.setUnreadCount(0);
                } else {
                    si.setUnreadCount(item.getUnreadCount() + 1);
                }

                if (ChatStore.getInstance().updateChat(si)) {
                    ChatListCache.getInstance().updateItem(si);
                }
            } else {
                ChatSummary si = new ChatSummary();
                si.setChatId(0);
                si.setUserId(message.getSenderId());
                si.setLabel(MessagePreview.buildPreview(message.getContent(), message.getType()));
                si.setUpdated(message.getCreated());

                if (ChatMessageManager.getInstance().getDisplayedChatId() ==
                        message.getSenderId()
                    || ChatMessageManager.getInstance().getDisplayedChatId() ==
                        message.getReceiverId()) {
                    si.setUnreadCount(0);
                } else {
                    // A new chat whose conversation is not displayed starts with one unread
                    // message.
                    si.setUnreadCount(1);
                }
                addChat(si);
            }

            ChatUser user = UserCache.getInstance().getUser(message.getSenderId());
            if (user == null) { // the sender isn't cached yet, so load the user
                ApiProvider.getInstance().loadUser(message.getSenderId());
            }
        }

        return true;
    }

    /**
     * Both branches save the user. They differ only in the cache call: updateUser when a stored
     * row already existed, refreshUser when it did not.
     */
    public void saveUser(ChatUser user) {
        ChatUser cu = ChatStore.getInstance().getUser(user.getId());
        if (cu != null) {
            ChatStore.getInstance().saveUser(user);
            UserCache.getInstance().updateUser(user.getId());
        } else {
            ChatStore.getInstance().saveUser(user);
            UserCache.getInstance().refreshUser(user.getId());
        }
    }

    /**
     * The summary with fixed user id 1000 is created or updated. The given unread count replaces
     * the old one rather than adding to it.
     */
    public void updateSystemNotice(String content, int unreadCount, int updated) {
        ChatSummary item = ChatListCache.getInstance().findItem(1000);
        if (item != null) {
            ChatSummary si = new ChatSummary();
            si.setChatId(item.getChatId());
            si.setUserId(item.getUserId());
            si.setLabel(content);
            si.setUnreadCount(unreadCount);
            si.setUpdated(updated);
            if (ChatStore.getInstance().updateChat(si)) {
                ChatListCache.getInstance().updateItem(si);
            }
        } else {
            ChatSummary si = new ChatSummary();
            si.setChatId(0);
            si.setUserId(1000);
            si.setLabel(content);
            si.setUnreadCount(unreadCount);
            si.setUpdated(updated);
            addChat(si);
        }
    }

    /**
     * Same as updateSystemNotice, but for the summary with fixed user id 1001.
     */
    public void updateSystemAlert(String content, int unreadCount, int updated) {
        ChatSummary item = ChatListCache.getInstance().findItem(1001);
        if (item != null) {
            ChatSummary si = new ChatSummary();
            si.setChatId(item.getChatId());
            si.setUserId(item.getUserId());
            si.setLabel(content);
            si.setUnreadCount(unreadCount);
            si.setUpdated(updated);

            if (ChatStore.getInstance().updateChat(si)) {
                ChatListCache.getInstance().updateItem(si);
            }
        } else {
            ChatSummary si = new ChatSummary();
            si.setChatId(0);
            si.setUserId(1001);
            si.setLabel(content);
            si.setUnreadCount(unreadCount);
            si.setUpdated(updated);
            addChat(si);
        }
    }

}
