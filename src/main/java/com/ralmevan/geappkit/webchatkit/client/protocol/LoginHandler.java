/*
 * Parses a login response body, wraps it in a LoginResponse and posts it as a LoginEvent on the
 * default EventBus for subscribers of that class.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginResponseBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.LoginResponse;

import org.greenrobot.eventbus.EventBus;

public class LoginHandler {

    public static class LoginEvent {
        public final LoginResponse packet;

        public LoginEvent(LoginResponse packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // Parsing comes first, so a malformed body throws InvalidProtocolBufferException and no
        // event is posted.
        EventBus.getDefault().post(new LoginEvent(new LoginResponse(LoginResponseBody.parseFrom(body))));
    }
}
