/*
 * Holds a parsed send-message response body; SendMessageHandler wraps it in a SendMessageEvent.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageResponseBody;

public class SendMessageResponse extends ResponsePacket<SendMessageResponseBody> {

    public SendMessageResponse(SendMessageResponseBody body) {
        super(body);
    }
}
