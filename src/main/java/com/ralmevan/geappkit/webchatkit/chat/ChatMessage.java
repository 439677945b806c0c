/*
 * Adapts a protocol message to chatkit's IMessage so the chat list can show it. getText,
 * getCreatedAt and the server-id branch of getKey all read the protocol message stored by
 * setMessageData, while getUser returns the TextMessage stored by setAuthor. The local id chooses
 * how the message is keyed, and the status, avatar holder, listing and dialog ride along for the
 * views that display the message. No field is filled on construction, so callers set what they
 * need before chatkit reads the message.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.util.MessagePreview;
import com.ralmevan.geappkit.webchatkit.models.DialogData;
import com.ralmevan.geappkit.webchatkit.models.MessageData;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public class ChatMessage implements IMessage, MessageContentType {

    @Override
    public IUser getUser() {
        // Returns whatever setAuthor stored, so it is null until setAuthor has been called.
        return getTextMessage();
    }

    /**
     * When id is 0 the server message id is used, so messageData must be set. Any other id goes
     * through MessagePreview.buildSendKey.
     */
    @Override
    public String getKey() {
        if (this.id == 0) {
            // For example, server message id 1234 gives the key "1234".
            return Integer.toString(this.messageData.getMessageId());
        }
        return MessagePreview.buildSendKey(this.id);
    }

    /**
     * getText and getCreatedAt read messageData, so setMessageData must be called first.
     */
    @Override
    public String getText() {
        return messageData.getContent();
    }

    /**
     * Converting the message's created value is left to ChatTimeFormatter.
     */
    @Override
    public Date getCreatedAt() {
        return ChatTimeFormatter.toDate(messageData.getCreated());
    }

    @SuppressWarnings("unused")
    public int getId() {
        return this.id;
    }

    @SuppressWarnings("unused")
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Defaults to 0, the value getKey treats as "use the server message id".
     */
    private int id;
    private MessageStatus status;

    private TextMessage textMessage;

    public void setAuthor(TextMessage author) {
        this.textMessage = author;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    private AvatarHolder avatarHolder;

    public AvatarHolder getAvatarHolder() {
        return avatarHolder;
    }

    public void setAvatarHolder(AvatarHolder avatarHolder) {
        this.avatarHolder = avatarHolder;
    }

    /**
     * Fully qualified because this class is also named ChatMessage; this is the protocol message
     * behind getKey, getText and getCreatedAt.
     */
    private com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage messageData;

    public com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage getMessageData() {
        return messageData;
    }

    public void setMessageData(com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage messageData) {
        this.messageData = messageData;
    }

    /**
     * Optional listing attached to the message; nothing in this class reads it.
     */
    private MessageData listing;

    public MessageData getListing() {
        return listing;
    }

    public void setListing(MessageData listing) {
        this.listing = listing;
    }

    /**
     * Same object getUser returns.
     */
    public TextMessage getTextMessage() {
        return textMessage;
    }

    private DialogData dialog;

    public DialogData getDialog() {
        return dialog;
    }

    public void setDialog(DialogData dialog) {
        this.dialog = dialog;
    }
}
