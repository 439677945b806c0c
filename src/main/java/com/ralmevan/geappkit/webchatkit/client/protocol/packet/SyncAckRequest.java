/*
 * The sync acknowledgement packet: SYNC_ACK_REQUEST with a fresh SyncAckRequestBody builder that
 * the caller fills through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncAckRequestBody;

public class SyncAckRequest extends RequestPacket<SyncAckRequestBody.Builder> {

    public SyncAckRequest() {
        super(Command.SYNC_ACK_REQUEST, SyncAckRequestBody.newBuilder());
    }
}
