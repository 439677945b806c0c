/*
 * Holds a parsed logout response body; LogoutHandler creates it and posts it inside a LogoutEvent.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.LogoutResponseBody;

public class LogoutResponse extends ResponsePacket<LogoutResponseBody> {

    public LogoutResponse(LogoutResponseBody body) {
        super(body);
    }
}
