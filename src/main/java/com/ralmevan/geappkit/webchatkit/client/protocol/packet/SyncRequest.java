/*
 * The sync request packet: SYNC_REQUEST with a fresh SyncRequestBody builder that the caller fills
 * through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncRequestBody;

public class SyncRequest extends RequestPacket<SyncRequestBody.Builder> {

    public SyncRequest() {
        super(Command.SYNC_REQUEST, SyncRequestBody.newBuilder());
    }
}
