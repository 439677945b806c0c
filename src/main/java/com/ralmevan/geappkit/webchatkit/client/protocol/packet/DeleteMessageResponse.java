/*
 * Holds a parsed delete-message response body, which DeleteMessageHandler builds before it posts
 * the event.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMessageResponseBody;

public class DeleteMessageResponse extends ResponsePacket<DeleteMessageResponseBody> {

    public DeleteMessageResponse(DeleteMessageResponseBody body) {
        super(body);
    }
}
