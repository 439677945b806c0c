/*
 * The delete-marker request packet: SET_DELETE_MARKER_REQUEST with a fresh
 * SetDeleteMarkerRequestBody builder that the caller fills through builder() before toFrame.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SetDeleteMarkerRequestBody;

public class SetDeleteMarkerRequest extends RequestPacket<SetDeleteMarkerRequestBody.Builder> {

    public SetDeleteMarkerRequest() {
        super(Command.SET_DELETE_MARKER_REQUEST, SetDeleteMarkerRequestBody.newBuilder());
    }
}
