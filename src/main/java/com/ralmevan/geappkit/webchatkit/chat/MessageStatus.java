/*
 * Lists the send and download states of a chat message with stable integer codes and maps a code
 * back to its constant through a static lookup table.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import java.util.HashMap;
import java.util.Map;

public enum MessageStatus {

    ChatMessageStatusSentReceived(0),
    ChatMessageStatusSending(1),
    ChatMessageStatusSendFailed(2),
    ChatMessageStatusSendBlocked(3),
    ChatMessageStatusDownloading(4),
    ChatMessageStatusDownloadFailed(5);

    private final int mValue;

    MessageStatus(int value) {
        mValue = value;
    }

    /**
     * Raw Map filled once in the static block from values(); the keys are autoboxed Integer codes.
     */
    private static Map valuesByCode = new HashMap<>();

    static {
        for (final MessageStatus status : MessageStatus.values()) {
            MessageStatus.valuesByCode.put(status.mValue, status);
        }
    }

    public static MessageStatus fromValue(int value) {
        // Returns null for a code no constant has, for example fromValue(6).
        return (MessageStatus) MessageStatus.valuesByCode.get(value);
    }

    public int getValue() {
        return this.mValue;
    }
}
