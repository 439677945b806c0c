/*
 * Gson-filled system notice: a message, its creation time and, by the int type, one target among
 * link, user, classified or category. Like Banner it carries all four target fields side by side,
 * but its user is a DetailedUser rather than a User.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A system notice. type (NotificationType) says which of link, user, classified or category it
 * points at.
 */
public class Notification {

    @SerializedName("id")
    private int id;

    /**
     * Uses NotificationType's numbers, which differ from BannerType's: 3 is classified here and 2
     * is review, so a value must not be read with the banner enum.
     */
    @SerializedName("type")
    private int type;

    @SerializedName("link")
    private String link;

    @SerializedName("user")
    private DetailedUser user;

    @SerializedName("classified")
    private Listing classified;

    @SerializedName("category")
    private Category category;

    @SerializedName("message")
    private String message;

    @SerializedName("created_at")
    private Date createdAt;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public DetailedUser getUser() {
        return user;
    }

    public Listing getClassified() {
        return classified;
    }

    public Category getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
