/*
 * Assigns the integer codes 0 to 3 to the outcomes of sending a chat message, and indexes every
 * constant by its code in a map when the class loads.
 */
package com.ralmevan.geappkit.webchatkit.errorcode;

import java.util.HashMap;
import java.util.Map;

public enum ChatMessageErrorCode {
    ChatMessageErrorCodeSucceed(0),
    ChatMessageErrorCodeFailed(1),
    ChatMessageErrorCodeBlocked(2),
    ChatMessageErrorCodeInvalidSession(3);

    private static Map valueMap = new HashMap();

    static {
        for (ChatMessageErrorCode value : ChatMessageErrorCode.values()) {
            valueMap.put(value.mValue, value);
        }
    }

    private final int mValue;

    ChatMessageErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
