/*
 * Gson-filled model of a home carousel banner: the int type picks which one of link, user,
 * classified or category a tap uses, and only getters are offered, so the values come from the
 * JSON alone.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A home carousel banner. type (BannerType) says which of link, user, classified or category a
 * tap opens.
 */
public class Banner {

    @SerializedName("id")
    private int id;

    /**
     * Holds a BannerType value; a missing key leaves 0, which is BannerTypeLink.
     */
    @SerializedName("type")
    private int type;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("link")
    private String link;

    @SerializedName("user")
    private User user;

    @SerializedName("classified")
    private Listing classified;

    @SerializedName("category")
    private Category category;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public User getUser() {
        return user;
    }

    public Listing getClassified() {
        return classified;
    }

    public Category getCategory() {
        return category;
    }
}
