/*
 * Parses a send-message response body, wraps it in a SendMessageResponse and posts it as a
 * SendMessageEvent on the default EventBus for subscribers of that class.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageResponseBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SendMessageResponse;

import org.greenrobot.eventbus.EventBus;

public class SendMessageHandler {

    public static class SendMessageEvent {
        public final SendMessageResponse packet;

        public SendMessageEvent(SendMessageResponse packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // Parsing comes first, so a malformed body throws InvalidProtocolBufferException and no
        // event is posted.
        EventBus.getDefault().post(new SendMessageEvent(new SendMessageResponse(SendMessageResponseBody.parseFrom(body))));
    }
}
