// Stand-in for the message model interface of stfalcon ChatKit (not on Maven Central), with the
// members webchatkit implements.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * ChatKit's IMessage declares getId where this one declares getKey.
 */
public interface IMessage {

    /**
     * The message's key in the list, unique among the shown messages.
     */
    String getKey();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
