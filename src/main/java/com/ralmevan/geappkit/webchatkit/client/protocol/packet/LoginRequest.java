/*
 * The login request packet: LOGIN_REQUEST with a fresh LoginRequestBody builder that the caller
 * fills through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginRequestBody;

public class LoginRequest extends RequestPacket<LoginRequestBody.Builder> {

    public LoginRequest() {
        super(Command.LOGIN_REQUEST, LoginRequestBody.newBuilder());
    }
}
