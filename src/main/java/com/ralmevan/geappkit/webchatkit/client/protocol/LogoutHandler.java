/*
 * Parses a logout response body, wraps it in a LogoutResponse and posts it as a LogoutEvent on the
 * default EventBus for subscribers of that class.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LogoutResponseBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.LogoutResponse;

import org.greenrobot.eventbus.EventBus;

public class LogoutHandler {

    public static class LogoutEvent {
        public final LogoutResponse packet;

        public LogoutEvent(LogoutResponse packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // Parsing comes first, so a malformed body throws InvalidProtocolBufferException and no
        // event is posted.
        EventBus.getDefault().post(new LogoutEvent(new LogoutResponse(LogoutResponseBody.parseFrom(body))));
    }
}
