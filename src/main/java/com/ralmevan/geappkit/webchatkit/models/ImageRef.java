/*
 * Gson-mapped, read-only reference that pairs an image id with its image_url; there are no
 * setters, so deserialization fills the fields.
 */
package com.ralmevan.geappkit.webchatkit.models;

import com.google.gson.annotations.SerializedName;

public class ImageRef {

    @SerializedName("id")
    private int id;

    @SerializedName("image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
