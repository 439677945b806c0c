/*
 * The acknowledgement packet: MESSAGE_ACK_REQUEST with a new MessageAckRequestBody builder per
 * instance, filled through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.MessageAckRequestBody;

public class MessageAckRequest extends RequestPacket<MessageAckRequestBody.Builder> {

    public MessageAckRequest() {
        super(Command.MESSAGE_ACK_REQUEST, MessageAckRequestBody.newBuilder());
    }
}
