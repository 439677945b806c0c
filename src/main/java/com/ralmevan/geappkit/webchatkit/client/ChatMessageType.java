/*
 * Maps each chat message kind to the fixed int sent on the wire. getValue supplies that int, not
 * ordinal(), so reordering the constants keeps the codes.
 */
package com.ralmevan.geappkit.webchatkit.client;

/**
 * The type of a chat message, sent as the int type of the protocol's ChatMessage. The content is
 * the text itself, ImageMessage JSON, a listing or a user card.
 */
public enum ChatMessageType {
    ChatMessageTypeText(0),
    ChatMessageTypeImage(1),
    ChatMessageTypeListing(2),
    ChatMessageTypeUser(3);

    private final int mValue;

    ChatMessageType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
