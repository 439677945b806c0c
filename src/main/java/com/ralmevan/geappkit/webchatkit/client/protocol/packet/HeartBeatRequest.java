/*
 * The heartbeat request packet: the HEART_BEAT_REQUEST command with a fresh HeartBeatRequestBody
 * builder, which toFrame turns into a frame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.HeartBeatRequestBody;

public class HeartBeatRequest extends RequestPacket<HeartBeatRequestBody.Builder> {

    public HeartBeatRequest() {
        super(Command.HEART_BEAT_REQUEST, HeartBeatRequestBody.newBuilder());
    }
}
