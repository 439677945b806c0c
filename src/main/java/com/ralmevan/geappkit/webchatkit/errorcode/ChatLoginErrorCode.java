/*
 * Gives each login outcome a fixed integer code from 0 to 3, and turns a code back into its
 * constant through a map built once when the class loads.
 */
package com.ralmevan.geappkit.webchatkit.errorcode;

import java.util.HashMap;
import java.util.Map;

public enum ChatLoginErrorCode {
    ChatLoginErrorCodeSucceed(0),
    ChatLoginErrorCodeFailed(1),
    ChatLoginErrorCodeInactive(2),
    ChatLoginErrorCodeSystemError(3);

    private static Map valueMap = new HashMap();

    static {
        for (ChatLoginErrorCode value : ChatLoginErrorCode.values()) {
            valueMap.put(value.mValue, value);
        }
    }

    private final int mValue;

    ChatLoginErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static ChatLoginErrorCode fromValue(int value) {
        // An integer with no matching constant, such as 4, returns null.
        return (ChatLoginErrorCode) valueMap.get(value);
    }
}
