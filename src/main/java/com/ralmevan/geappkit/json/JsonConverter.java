/*
 * Lazily created singleton wrapping one Gson, so every model parsed through it gets the same date
 * handling.
 */
package com.ralmevan.geappkit.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.ralmevan.geappkit.json.adapter.DateTypeAdapter;

import java.util.Date;

/**
 * The shared Gson that turns API responses into models.
 */
public class JsonConverter {

    private static JsonConverter instance;

    /**
     * DateTypeAdapter is registered for Date, so fields such as created_at are read from ISO-8601
     * strings instead of Gson's default date format.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

    public static synchronized JsonConverter getInstance() {
        if (instance == null)
            instance = new JsonConverter();
        return instance;
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public <T> T fromJson(JsonElement json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
