/*
 * The send-message request packet: SEND_MESSAGE_REQUEST with a fresh SendMessageRequestBody
 * builder that the caller fills through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageRequestBody;

public class SendMessageRequest extends RequestPacket<SendMessageRequestBody.Builder> {

    public SendMessageRequest() {
        super(Command.SEND_MESSAGE_REQUEST, SendMessageRequestBody.newBuilder());
    }
}
