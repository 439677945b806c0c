/*
 * Holds a parsed login response body; LoginHandler creates it and posts it inside a LoginEvent.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginResponseBody;

public class LoginResponse extends ResponsePacket<LoginResponseBody> {

    public LoginResponse(LoginResponseBody body) {
        super(body);
    }
}
