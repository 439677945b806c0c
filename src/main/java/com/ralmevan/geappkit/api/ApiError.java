/*
 * Builds failed-call descriptions whose domain separates transport failures from server replies.
 * Each carries a code, an optional server error type and a message, and the two factories build
 * the two kinds.
 */
package com.ralmevan.geappkit.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A failed API call: either the request never got a response (fromMessage) or the server
 * answered with a non-2xx status (fromResponse, domain NETWORK_RESPONSE_DOMAIN, code = HTTP status).
 */
public class ApiError {

    public static final String NETWORK_RESPONSE_DOMAIN = "com.ralmevan.geappkit.apikit.network_response";
    public static final String NETWORK_DOMAIN = "com.ralmevan.geappkit.apikit.network";

    private final String domain;
    private final int code;
    private final String type;
    private final String message;

    public ApiError(String domain, int code, String type, String message) {
        this.domain = domain;
        this.code = code;
        this.type = type;
        this.message = message;
    }

    public static ApiError fromMessage(String message) {
        // No HTTP status exists here, so the code is 0 and the type stays null.
        return new ApiError(NETWORK_DOMAIN, 0, null, message);
    }

    /**
     * The server's error body is a JSON object; its "type" and "message" are taken when present,
     * otherwise the HTTP reason phrase is the message.
     */
    public static ApiError fromResponse(int httpCode, String httpMessage, String body) {
        String type = null;
        // The reason phrase is the fallback; only a primitive message in the body's JSON replaces
        // it.
        String message = httpMessage;
        try {
            // A null or malformed body throws and is caught, and a body that parses to something
            // other than an object, such as an array, is skipped, so either way the defaults stay.
            // For example, a body of {"type":"auth"} sets type to auth but keeps the reason phrase
            // as the message.
            JsonElement element = JsonParser.parseString(body);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("type") && object.get("type").isJsonPrimitive())
                    type = object.get("type").getAsString();
                if (object.has("message") && object.get("message").isJsonPrimitive())
                    message = object.get("message").getAsString();
            }
        } catch (RuntimeException e) {
            // Not JSON: keep the HTTP reason phrase.
        }
        // The code is the HTTP status as passed in, for example 404, and the domain marks the
        // error as a server reply.
        return new ApiError(NETWORK_RESPONSE_DOMAIN, httpCode, type, message);
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
