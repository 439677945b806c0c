/*
 * Gson adapter that converts java.util.Date to and from text with Gson's ISO8601Utils; JSON null
 * maps to a null Date in both directions.
 */
package com.ralmevan.geappkit.json.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Dates as ISO-8601 strings: written in UTC with milliseconds, read with any offset and fraction.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(ISO8601Utils.format(value, true));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull; otherwise the reader would be left on it
        // and the next read would fail.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return ISO8601Utils.parse(text, new ParsePosition(0));
        } catch (ParseException e) {
            // A malformed string surfaces as a JsonParseException carrying the offending text,
            // which aborts the whole fromJson call.
            throw new JsonParseException(text, e);
        }
    }
}
