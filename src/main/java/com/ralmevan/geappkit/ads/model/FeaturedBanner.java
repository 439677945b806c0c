/*
 * Gson model of a featured banner as the server sends it, mapping the JSON keys id, url and
 * image_url to read-only fields.
 */
package com.ralmevan.geappkit.ads.model;

import com.google.gson.annotations.SerializedName;

/**
 * The featured ad on the home tab; a tap opens url.
 */
public class FeaturedBanner {

    @SerializedName("id")
    private int id;

    @SerializedName("url")
    private String url;

    @SerializedName("image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
