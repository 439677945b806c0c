/*
 * JSON payload describing an image sent in chat: image id, thumbnail and a version string. toJson
 * and fromJson each build a Gson with DateTypeAdapter registered for Date values and convert
 * between this object and its JSON text, using the SerializedName keys.
 */
package com.ralmevan.geappkit.webchatkit.models;

import com.ralmevan.geappkit.json.adapter.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ImageMessage {

    @SerializedName("image_id")
    private int imageId;

    @SerializedName("thumbnail")
    private String thumbnail;

    /**
     * Starts as "v1", so serialized output carries it; because Gson builds this class through its
     * no-arg constructor, fromJson keeps "v1" unless the JSON has a version key.
     */
    @SerializedName("version")
    private String version = "v1";

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String toJson() {
        // A fresh Gson is built on every call, and nothing is shared between calls.
        Gson gsonHelper = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        return gsonHelper.toJson(this, ImageMessage.class);
    }

    public static ImageMessage fromJson(String json) {
        Gson gsonHelper = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        return gsonHelper.fromJson(json, ImageMessage.class);
    }
}
