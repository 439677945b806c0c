/*
 * Pairs a command with a body builder and serializes the two into a Frame. Subclasses fix the
 * command and pass a fresh builder, so each packet owns its own body.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Frame;

/**
 * A packet the client sends: its command and the builder of its body, filled through builder()
 * before ChatConnection.send turns it into a frame.
 */
public abstract class RequestPacket<B extends MessageLite.Builder> {

    private final Command command;
    private final B builder;

    protected RequestPacket(Command command, B builder) {
        this.command = command;
        this.builder = builder;
    }

    public B builder() {
        return builder;
    }

    public Frame toFrame() {
        // The body is rebuilt from the builder on every call, so edits made through builder()
        // after one toFrame show up in the next frame.
        return Frame.newBuilder().setCommand(command).setBody(builder.build().toByteString()).build();
    }
}
