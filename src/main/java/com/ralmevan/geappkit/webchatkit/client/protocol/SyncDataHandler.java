/*
 * Parses a sync response body, wraps it in a SyncResponse and posts it as a SyncDataEvent on the
 * default EventBus for subscribers of that class.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncResponseBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SyncResponse;

import org.greenrobot.eventbus.EventBus;

public class SyncDataHandler {

    public static class SyncDataEvent {
        public final SyncResponse packet;

        public SyncDataEvent(SyncResponse packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // Parsing comes first, so a malformed body throws InvalidProtocolBufferException and no
        // event is posted.
        EventBus.getDefault().post(new SyncDataEvent(new SyncResponse(SyncResponseBody.parseFrom(body))));
    }
}
