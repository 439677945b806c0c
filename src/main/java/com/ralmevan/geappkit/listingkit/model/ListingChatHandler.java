/*
 * Declares no members of its own; its whole contract comes from MessageData.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.ralmevan.geappkit.webchatkit.models.MessageData;

public interface ListingChatHandler extends MessageData {
}
