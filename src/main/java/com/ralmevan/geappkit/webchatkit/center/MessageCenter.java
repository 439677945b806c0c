/*
 * Sends chat messages and delete markers, and handles the server's replies to them. sendMessage
 * sends only while AuthenticateCenter reports a login, marks the local message failed otherwise,
 * and adds a chat list entry for a new opponent. A send reply keyed by localId either finishes the
 * pending entry (saving an image file under the server id, removing the entry and passing the
 * message to ChatController) or sets a blocked or failed status. Received messages go to
 * ChatController with localId 0, and any message it accepts is acknowledged to the server.
 */
package com.ralmevan.geappkit.webchatkit.center;

import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatDeleteMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMarker;
import com.ralmevan.geappkit.webchatkit.client.protocol.DeleteMessageHandler.DeleteMessageEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.MessageHandler.MessageEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.SendMessageHandler.SendMessageEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.DeleteMessageResponse;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.MessageAckRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SendMessageRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SendMessageResponse;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SetDeleteMarkerRequest;
import com.ralmevan.geappkit.webchatkit.util.MessagePreview;
import com.ralmevan.geappkit.webchatkit.chat.ChatEntry;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;

public class MessageCenter {

    private static final Object lock = new Object();
    private static MessageCenter instance;

    public static MessageCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageCenter();
            }

            return instance;
        }
    }

    private MessageCenter() {
        // Nothing to do here
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    /**
     * localId links the request to its pending local entry; the send reply carries it back and
     * onMessageMessageEvent uses it.
     */
    public void sendMessage(int localId, int opponentId, byte type, String content) {
        SendMessageRequest sendMessage = new SendMessageRequest();
        sendMessage.builder().setLocalId(localId);
        sendMessage.builder().setOpponentId(opponentId);
        sendMessage.builder().setType(type);
        sendMessage.builder().setContent(content);

        // Nothing is queued: when not logged in the message is marked failed at once.
        if (AuthenticateCenter.getInstance().isLoggedIn()) {
            // A false return from send also marks the message failed.
            if (!ChatConnection.getInstance().send(sendMessage)) {
                ChatController.getInstance().
                        updateStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
            }
        } else {
            ChatController.getInstance().
                    updateStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
        }

        // Runs whether or not the send worked, so a first message to an opponent not yet in the
        // list always gets an entry.
        if (ChatListCache.getInstance().findItem(opponentId) == null) {
            ChatSummary item = new ChatSummary();
            // New entry: chat id 0, no unread messages, label built from the content preview and
            // updated set to now.
            item.setChatId(0);
            item.setUserId(opponentId);
            item.setLabel(MessagePreview.buildPreview(content, type));
            item.setUnreadCount(0);
            item.setUpdated(ChatTimeFormatter.currentTime());

            ChatController.getInstance().addChat(item);
        }
    }

    /**
     * The delete marker hides messages up to latestMessageId. It is dropped without retry when not
     * logged in.
     */
    public void sendDeleteMarker(int opponentId, int latestMessageId) {
        SetDeleteMarkerRequest setDeleteMarker = new SetDeleteMarkerRequest();
        DeleteMarker.Builder builder = DeleteMarker.newBuilder();
        builder.setUserId(opponentId);
        builder.setMessageId(latestMessageId);
        setDeleteMarker.builder().setDeleteMarker(builder.build());

        if (AuthenticateCenter.getInstance().isLoggedIn()) {
            ChatConnection.getInstance().send(setDeleteMarker);
        }
    }

    @Subscribe
    public void onMessageMessageEvent(SendMessageEvent sendMessageEvent) {
        SendMessageResponse response = sendMessageEvent.packet;
        // The localId echoed by the server selects which pending local message each branch below
        // updates.
        int localId = response.getBody().getLocalId();

        if (response.getBody().getErrorCode() ==
                ChatMessageErrorCode.ChatMessageErrorCodeSucceed.getValue()) {
            ChatMessage message = response.getBody().getMessage();

            // For images, the pending entry must be read before deleteSendMessage below removes
            // it. Its content is the local file name, which is handed to FileProvider together
            // with the server message id.
            if (message.getType() ==
                    ChatMessageType.ChatMessageTypeImage.getValue()) {
                ChatEntry entry = ChatStore.getInstance().getSendMessage(localId);
                if (entry != null) {
                    File directory = FileProvider.getImageDirectory();

                    // Without an image directory the file is not saved, but the message is still
                    // removed and received below.
                    if (directory != null) {
                        File targetFile = new File(directory, entry.getMessage().getContent());
                        FileProvider.getInstance().saveImage(targetFile, message.getMessageId());

                    }
                }
            }

            // Removed in every success case, image or not.
            ChatStore.getInstance().deleteSendMessage(localId);

            // The localId lets ChatController relate the server message to the local one; an ack
            // is sent only when it returns true.
            boolean result = ChatController.getInstance().receiveMessage(message, localId);
            if (result) {
                MessageAckRequest ack = new MessageAckRequest();
                ack.builder().setMessageId(message.getMessageId());
                ChatConnection.getInstance().send(ack);
            }
        } else if (response.getBody().getErrorCode() ==
                ChatMessageErrorCode.ChatMessageErrorCodeBlocked.getValue()) {
            // Blocked gets its own status; every other non-success code is treated as a plain
            // failure.
            ChatController.getInstance().
                    updateStatus(localId, MessageStatus.ChatMessageStatusSendBlocked);
        } else {
            ChatController.getInstance().
                    updateStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
        }
    }

    @Subscribe
    public void onMessageEventMessageEvent(MessageEvent messageEvent) {
        ChatMessage message = messageEvent.packet.getBody().getMessage();

        // localId 0 marks a message that did not come from a local send.
        boolean result = ChatController.getInstance().receiveMessage(message, 0);

        if (result) {
            MessageAckRequest ack = new MessageAckRequest();
            ack.builder().setMessageId(message.getMessageId());
            ChatConnection.getInstance().send(ack);
        }
    }

    @Subscribe
    public void onDeleteMessageMessageEvent(DeleteMessageEvent deleteMessageEvent) {
        DeleteMessageResponse response = deleteMessageEvent.packet;

        if (response.getBody().getErrorCode() ==
                ChatDeleteMessageErrorCode.ChatDeleteMessageErrorCodeSucceed.getValue()) {
            DeleteMarker deleteMarker = response.getBody().getDeleteMarker();

            // Only a successful reply clears stored markers, up to the marker's message id for
            // that user.
            ChatStore.getInstance().clearDeleteMarkerUpTo(deleteMarker.getUserId(), deleteMarker.getMessageId());
        }
    }

}
