/*
 * The logout request packet: LOGOUT_REQUEST with a fresh LogoutRequestBody builder that the caller
 * fills through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LogoutRequestBody;

public class LogoutRequest extends RequestPacket<LogoutRequestBody.Builder> {

    public LogoutRequest() {
        super(Command.LOGOUT_REQUEST, LogoutRequestBody.newBuilder());
    }
}
