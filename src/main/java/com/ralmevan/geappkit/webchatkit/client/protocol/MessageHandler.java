/*
 * Parses the body of a pushed chat message, wraps it in a MessagePush and posts it as a
 * MessageEvent on the default EventBus for subscribers of that class.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.MessagePushBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.MessagePush;

import org.greenrobot.eventbus.EventBus;

public class MessageHandler {

    public static class MessageEvent {
        public final MessagePush packet;

        public MessageEvent(MessagePush packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // Parsing comes first, so a malformed body throws InvalidProtocolBufferException and no
        // event is posted.
        EventBus.getDefault().post(new MessageEvent(new MessagePush(MessagePushBody.parseFrom(body))));
    }
}
