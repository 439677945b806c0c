/*
 * Builds the label shown for a chat in the list: image, listing and user messages become a
 * bracketed placeholder text from ResourceProvider, and any other type shows its content
 * unchanged.
 */
package com.ralmevan.geappkit.webchatkit.util;

import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;

public class MessagePreview {
    /**
     * For example, user id 42 gives "42-send".
     */
    public static String buildSendKey(int userId) {
        return Integer.toString(userId) + "-send";
    }

    public static String buildPreview(String content, int type) {
        if (type == ChatMessageType.ChatMessageTypeImage.getValue()) {
            return String.format("[%s]", ResourceProvider.getInstance().getImagePreviewText());
        }

        if (type == ChatMessageType.ChatMessageTypeListing.getValue()) {
            return String.format("[%s]", ResourceProvider.getInstance().getListingPreviewText());
        }

        if (type == ChatMessageType.ChatMessageTypeUser.getValue()) {
            return String.format("[%s]", ResourceProvider.getInstance().getUserPreviewText());
        }

        // Text and unknown types return content as given, including null.
        return content;
    }
}
