/*
 * Holds a parsed sync response body; SyncDataHandler wraps it in a SyncDataEvent.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncResponseBody;

public class SyncResponse extends ResponsePacket<SyncResponseBody> {

    public SyncResponse(SyncResponseBody body) {
        super(body);
    }
}
