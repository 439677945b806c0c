package com.ralmevan.geappkit.webchatkit.chat;

import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.util.MessagePreview;
import com.ralmevan.geappkit.webchatkit.models.DialogData;
import com.ralmevan.geappkit.webchatkit.models.MessageData;
import com.ralmevan.geappkit.webchatkit.remote.model.message.ServerMessage;
import com.stfalcon.chatkit.a.a.a_2;
import com.stfalcon.chatkit.a.a.b_2;
import com.stfalcon.chatkit.a.a.c;

import java.util.Date;

public class ChatMessage implements a_2, c {

    /**
     * Returns only what setAuthor(TextMessage) stored, and null until then.
     */
    @Override
    public b_2 k() {
        return getTextMessage();
    }

    /**
     * When id is 0 the author's id is used, so author must be set. Any other id goes through
     * MessagePreview.buildSendKey.
     */
    @Override
    public String a() {
        if (this.id == 0) {
            return Integer.toString(this.author.getId());
        }
        return MessagePreview.buildSendKey(this.id);
    }

    /**
     * b and c read author, so setAuthor(ServerMessage) must be called first.
     */
    @Override
    public String b() {
        return author.getText();
    }

    /**
     * Converting the author's created value is left to ChatTimeFormatter.
     */
    @Override
    public Date c() {
        return ChatTimeFormatter.toDate(author.getCreated());
    }

    @SuppressWarnings("unused")
    public int getId() {
        return this.id;
    }

    @SuppressWarnings("unused")
    public void setId(int id) {
        this.id = id;
    }

    public ServerMessage getAuthor() {
        return author;
    }

    public void setAuthor(ServerMessage author) {
        this.author = author;
    }

    private int id;
    private ServerMessage author;
    private MessageStatus status;

    private TextMessage textMessage;

    /**
     * This overload fills textMessage, not author. Which overload runs depends on the argument's
     * static type.
     */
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

    private MessageData messageData;

    public MessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(MessageData messageData) {
        this.messageData = messageData;
    }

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
