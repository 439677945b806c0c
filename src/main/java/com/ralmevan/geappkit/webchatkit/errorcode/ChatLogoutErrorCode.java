/*
 * Pairs the two logout outcomes with the integer codes 0 and 1, and fills a code-to-constant map
 * once when the enum class loads.
 */
package com.ralmevan.geappkit.webchatkit.errorcode;

import java.util.HashMap;
import java.util.Map;

public enum ChatLogoutErrorCode {
    ChatLogoutErrorCodeSucceed(0),
    ChatLogoutErrorCodeDuplicated(1);

    private static Map valueMap = new HashMap();

    static {
        for (ChatLogoutErrorCode value : ChatLogoutErrorCode.values()) {
            valueMap.put(value.mValue, value);
        }
    }

    private final int mValue;

    ChatLogoutErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
