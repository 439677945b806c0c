/*
 * Adds the topic body, favourite flag and deleted flag to SimpleTopic. Both flags can change in
 * memory after parsing, through setFavorite and markDeleted.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A topic as its own page loads it: the list fields plus whether the user has favourited it. A
 * deleted topic stays in memory marked as deleted.
 */
public class Topic extends SimpleTopic {

    @SerializedName("content")
    private String content;

    @SerializedName("is_favorite")
    private boolean favorite;

    @SerializedName("is_deleted")
    private boolean deleted;

    public String getContent() {
        return content;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; nothing here tells the server.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void markDeleted() {
        this.deleted = true;
    }
}
