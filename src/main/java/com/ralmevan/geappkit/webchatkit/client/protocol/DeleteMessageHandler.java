/*
 * Turns the body of a delete-message response into a DeleteMessageResponse and posts it as a
 * DeleteMessageEvent on the default EventBus, where subscribers to that event class receive it.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMessageResponseBody;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.DeleteMessageResponse;

import org.greenrobot.eventbus.EventBus;

public class DeleteMessageHandler {

    public static class DeleteMessageEvent {
        public final DeleteMessageResponse packet;

        public DeleteMessageEvent(DeleteMessageResponse packet) {
            this.packet = packet;
        }
    }

    public static void handle(ByteString body) throws InvalidProtocolBufferException {
        // A body that fails to parse throws before anything is posted, so subscribers never see a
        // partial packet.
        EventBus.getDefault().post(new DeleteMessageEvent(new DeleteMessageResponse(DeleteMessageResponseBody.parseFrom(body))));
    }
}
