// Stand-in for the marker interface of stfalcon ChatKit (not on Maven Central) that tells a
// message with content of its own (an image, a card) from a plain text one.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType {
}
