/*
 * Fixes the integer codes for the result of deleting a chat message: 0 for success and 1 for
 * failure.
 */
package com.ralmevan.geappkit.webchatkit.errorcode;

import java.util.HashMap;
import java.util.Map;

public enum ChatDeleteMessageErrorCode {
    ChatDeleteMessageErrorCodeSucceed(0),
    ChatDeleteMessageErrorCodeFailed(1);

    private static Map valueMap = new HashMap();

    static {
        // This runs after all constants exist, filling valueMap with their codes as boxed keys.
        for (ChatDeleteMessageErrorCode value : ChatDeleteMessageErrorCode.values()) {
            valueMap.put(value.mValue, value);
        }
    }

    private final int mValue;

    ChatDeleteMessageErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
