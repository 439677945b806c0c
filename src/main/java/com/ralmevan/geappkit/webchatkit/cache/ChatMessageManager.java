/*
 * Keeps the messages of the one open chat, reports each change to a single listener, and keeps the
 * list in step with the store and the connection. setCurrentChatId fills the list from ChatStore
 * through loadMessages, with saved history first and the user's queued sends after it. A send adds
 * a placeholder in Sending state, and addMessageReplacingId swaps it for the server copy. The
 * status, image and avatar methods change messages in place and report each change through the
 * listener. currentChatId decides what gets loaded, while resetDisplayedChatId can zero
 * displayedChatId on its own.
 */
package com.ralmevan.geappkit.webchatkit.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmevan.geappkit.webchatkit.chat.AvatarHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatEntry;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.chat.TextMessage;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.api.ImageDownloader;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMessageManager {

    public interface ChatMessageListener {
        void onCleared();
        void onMessageUpdated(ChatMessage message);
        void onMessageReplaced(ChatMessage message, int placeholderMessageId);
        void onMessageAdded(ChatMessage message);
        void onMessageReceived(ChatMessage message);
        void onMessageRemoved(ChatMessage message);
    }

    /**
     * The one receiver of change callbacks; setListener replaces it, and while it is null changes
     * happen without any callback.
     */
    private ChatMessageListener listener;

    /**
     * Holds 0 after reset and before any chat is opened; setCurrentChatId compares it to decide
     * whether to reload, and updateSenderAvatar uses it to limit avatar updates to the open chat.
     */
    private int currentChatId;
    /**
     * Set together with currentChatId, but resetDisplayedChatId can clear it alone, leaving
     * currentChatId and the loaded list as they are.
     */
    private int displayedChatId;

    private List<ChatMessage> messages;

    private static ChatMessageManager instance;
    private static final Object instanceLock = new Object();

    private ChatMessageManager() {
        // Changed from the chat connection's and the image downloads' threads as well; each walk
        // through it reads a snapshot, so a change on another thread cannot break it.
        messages = new CopyOnWriteArrayList<ChatMessage>();
    }
    public static ChatMessageManager getInstance() {
        // The lock makes sure only one instance is created, even when several threads make the
        // first call at the same time.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ChatMessageManager();
            }
            return instance;
        }
    }

    // Accessors
    public void setListener(ChatMessageListener listener) {
        this.listener = listener;
    }

    public int getCurrentChatId() {
        return currentChatId;
    }

    public int getDisplayedChatId() {
        return displayedChatId;
    }

    public void setCurrentChatId(int chatId) {
        // Messages reload only when the chat changes. Passing the same id keeps the list, but the
        // mark-as-read below still runs on every call.
        if (currentChatId != chatId) {
            // The list is cleared before loading so the previous chat's messages do not mix with
            // the new ones; the listener is not told about this clear.
            messages.clear();

            // Load cached messages
            loadMessages(chatId);
        }
        currentChatId = chatId;
        displayedChatId = chatId;

        // Mark the chat read
        ChatController.getInstance().markAsRead(chatId);
    }

    // Methods
    public void reset() {
        // Both ids go back to 0, so the next setCurrentChatId with any nonzero id reloads from the
        // store.
        messages.clear();
        currentChatId = 0;
        displayedChatId = 0;

        if (listener != null) {
            listener.onCleared();
        }
    }

    public List<ChatMessage> getMessages() {
        // A new list lets the caller keep it while the live list changes; the message objects are
        // shared, so changing one changes the cached one.
        ArrayList<ChatMessage> list = new ArrayList<>();
        list.addAll(messages);
        return list;
    }

    public void addMessage(ChatMessage message) {
        // Every added message starts in Sending, whatever status it came with, and goes to the end
        // of the list.
        message.setStatus(MessageStatus.ChatMessageStatusSending);
        messages.add(message);
        if (listener != null) {
            listener.onMessageAdded(message);
        }
    }

    public void appendMessage(ChatMessage message) {
        // Takes the same steps and sends the same callback as addMessage.
        message.setStatus(MessageStatus.ChatMessageStatusSending);
        messages.add(message);
        if (listener != null) {
            listener.onMessageAdded(message);
        }
    }

    public void addMessageReplacingId(ChatMessage message, int clientMessageId) {
        // The server copy is added first. For the user's own message, the placeholder whose local
        // id equals clientMessageId is then dropped and the listener is told to swap them. One
        // that came by sync or push (clientMessageId 0) has no placeholder to drop.
        // Messages from others are reported as received instead.
        messages.add(message);

        if (message.getMessageData().getSenderId() == UserProvider.getInstance().getUserId()) {
            // Replace placeholder message
            for (ChatMessage msg : messages) {
                // Stored messages carry local id 0, so the clientMessageId > 0 check keeps a
                // message with no placeholder from removing one of them.
                if (clientMessageId > 0 && msg.getId() == clientMessageId) {
                    messages.remove(msg);
                    break;
                }
            }
            if (listener != null) {
                listener.onMessageReplaced(message, clientMessageId);
            }
        } else {
            if (listener != null) {
                listener.onMessageReceived(message);
            }
        }
    }

    public void updateMessageStatus(int messageId, MessageStatus newStatus) {
        // Matches the local id given to a placeholder or a queued send; only the first match is
        // changed.
        for (ChatMessage msg : messages) {
            if (msg.getId() == messageId) {
                msg.setStatus(newStatus);
                if (listener != null) {
                    listener.onMessageUpdated(msg);
                }
                break;
            }
        }
    }

    public void removeMessage(int clientMessageId) {
        for (ChatMessage msg : messages) {
            // Looks the message up by local id, and the listener is passed the removed message
            // itself.
            if (msg.getId() == clientMessageId) {
                messages.remove(msg);
                if (listener != null) {
                    listener.onMessageRemoved(msg);
                }
                break;
            }
        }
    }

    public void updateStatusByServerId(int serverMessageId, MessageStatus newStatus) {
        for (ChatMessage msg : messages) {
            // Matches the server id in the message data, unlike updateMessageStatus, which matches
            // the local id.
            if (msg.getMessageData().getMessageId() == serverMessageId) {
                msg.setStatus(newStatus);
                if (listener != null) {
                    listener.onMessageUpdated(msg);
                }
                break;
            }
        }
    }

    public void attachImage(int messageId, Bitmap image) {
        for (ChatMessage msg : messages) {
            // Looked up by server message id; the bitmap goes into the message's AvatarHolder when
            // it has one, and the status becomes SentReceived in either case.
            if (msg.getMessageData().getMessageId() == messageId) {
                AvatarHolder holder = msg.getAvatarHolder();
                if (holder != null) {
                    holder.setAvatar(image);
                }
                msg.setStatus(MessageStatus.ChatMessageStatusSentReceived);
                if (listener != null) {
                    listener.onMessageUpdated(msg);
                }
                break;
            }
        }
    }

    public void updateSenderAvatar(int senderId, String avatar) {
        // The open chat's id equals the other user's id, so nothing changes here unless that
        // sender's chat is the one open.
        if (currentChatId == senderId) {
            for (ChatMessage msg : messages) {
                // There is no break, so every message from that sender gets the new avatar and its
                // own update callback.
                if (msg.getMessageData().getSenderId() == senderId) {
                    msg.getTextMessage().setAvatar(avatar);

                    if (listener != null) {
                        listener.onMessageUpdated(msg);
                    }
                }
            }
        }
    }

    public void resetDisplayedChatId() {
        // Only displayedChatId goes to 0. The list and currentChatId stay, so opening the same
        // chat again keeps the messages without reloading them.
        displayedChatId = 0;
    }

    private void loadMessages(int chatId) {
        int userId = UserProvider.getInstance().getUserId();

        // One author object is shared by all of the user's messages, and one by all of the other
        // side's; that second one takes its name and avatar from UserCache when UserCache knows
        // that user.
        TextMessage userObj = new TextMessage(Integer.toString(userId), UserProvider.getInstance().getUsername(), UserProvider.getInstance().getAvatarUrl());
        TextMessage dialogObj = new TextMessage(Integer.toString(chatId));

        ChatUser dialogUser = UserCache.getInstance().getUser(chatId);
        if (dialogUser != null) {
            dialogObj.setName(dialogUser.getUsername());
            dialogObj.setAvatar(dialogUser.getAvatar());
        }

        // Build stored messages
        List<com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage> chatMessages = ChatStore.getInstance().getMessagesForUser(chatId);
        for (com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage obj : chatMessages) {
            ChatMessage chatMessage = new ChatMessage();
            // Stored messages get local id 0, so later lookups reach them through the server id,
            // as in updateStatusByServerId and attachImage.
            chatMessage.setId(0);
            chatMessage.setMessageData(obj);
            chatMessage.setStatus(MessageStatus.ChatMessageStatusSentReceived);

            if (obj.getSenderId() == userId) {
                chatMessage.setAuthor(userObj);
            } else {
                chatMessage.setAuthor(dialogObj);
            }

            if (obj.getType() == ChatMessageType.ChatMessageTypeImage.getValue()) {
                // Attach image
                AvatarHolder avatarHolder = new AvatarHolder();

                // Try to load it from file system
                Bitmap avatar = FileProvider.getInstance().loadBitmap(obj.getMessageId());
                if (avatar == null) {
                    avatar = ChatImageUtils.decodeThumbnail(obj.getContent());
                }
                avatarHolder.setAvatar(avatar);
                chatMessage.setAvatarHolder(avatarHolder);

                // Download the image
                if (!FileProvider.getInstance().hasImage(obj.getMessageId())) {
                    ImageDownloader.getInstance().downloadImage(chatMessage);
                }
            } else if (obj.getType() == ChatMessageType.ChatMessageTypeListing.getValue()) {
                // Attach listing
                chatMessage.setListing(ApiProvider.getInstance().findMessage(obj.getContent()));
            } else if (obj.getType() == ChatMessageType.ChatMessageTypeUser.getValue()) {
                // Attach user
                chatMessage.setDialog(ApiProvider.getInstance().findDialog(obj.getContent()));
            }
            messages.add(chatMessage);
        }

        // Build queue items
        List<ChatEntry> queueItems = ChatStore.getInstance().getSendMessagesForUser(chatId);
        for (ChatEntry obj : queueItems) {
            // Entries with empty content are skipped and never shown.
            if (obj.getMessage().getContent().length() > 0) {
                ChatMessage chatMessage = new ChatMessage();
                // Queued sends keep their message id as the local id, so updateMessageStatus and
                // removeMessage can find them.
                chatMessage.setId(obj.getMessage().getMessageId());
                chatMessage.setMessageData(obj.getMessage());

                // An entry still marked Sending when loaded is switched to SendFailed, both here
                // and in the store. setCurrentChatId calls markAsRead right after this load.
                if (obj.getStatus() == MessageStatus.ChatMessageStatusSending) {
                    chatMessage.setStatus(MessageStatus.ChatMessageStatusSendFailed);
                    ChatStore.getInstance().updateSendMessageStatus(obj.getMessage().getMessageId(), MessageStatus.ChatMessageStatusSendFailed);
                } else {
                    chatMessage.setStatus(obj.getStatus());
                }
                chatMessage.setAuthor(userObj);

                if (obj.getMessage().getType() == ChatMessageType.ChatMessageTypeImage.getValue()) {
                    // Attach image
                    AvatarHolder avatarHolder = new AvatarHolder();

                    // For a queued image, the content is a file name inside the image directory;
                    // when the directory or the file is missing, the holder stays empty.
                    File imagesPath = FileProvider.getImageDirectory();
                    if (imagesPath != null) {
                        File imagePath = new File(imagesPath, obj.getMessage().getContent());
                        if (imagePath.exists()) {
                            Bitmap avatar = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                            avatarHolder.setAvatar(avatar);
                        }
                    }
                    chatMessage.setAvatarHolder(avatarHolder);
                } else if (obj.getMessage().getType() == ChatMessageType.ChatMessageTypeListing.getValue()) {
                    // Attach listing
                    chatMessage.setListing(ApiProvider.getInstance().findMessage(obj.getMessage().getContent()));
                } else if (obj.getMessage().getType() == ChatMessageType.ChatMessageTypeUser.getValue()) {
                    // Attach user
                    chatMessage.setDialog(ApiProvider.getInstance().findDialog(obj.getMessage().getContent()));
                }

                messages.add(chatMessage);
            }
        }
    }
}
