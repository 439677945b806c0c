/*
 * Holds a parsed pushed-message body; MessageHandler wraps it in a MessageEvent.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.MessagePushBody;

public class MessagePush extends ResponsePacket<MessagePushBody> {

    public MessagePush(MessagePushBody body) {
        super(body);
    }
}
