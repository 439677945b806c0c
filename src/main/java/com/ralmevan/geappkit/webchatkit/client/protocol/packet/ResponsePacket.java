/*
 * Keeps the server's parsed body as given for subscribers to read; T has no bound, so any body
 * type fits.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol.packet;

/**
 * A packet the server sends, holding its parsed body.
 */
public abstract class ResponsePacket<T> {

    private final T body;

    protected ResponsePacket(T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
