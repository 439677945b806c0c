// Stand-in for the message author interface of stfalcon ChatKit (not on Maven Central), with the
// members webchatkit implements.
package com.stfalcon.chatkit.commons.models;

/**
 * ChatKit's IUser also declares getName.
 */
public interface IUser {

    String getId();

    String getAvatar();
}
