/*
 * Gson model of a reply with its author, text and deleted flag; the flag is read from is_deleted
 * or set locally.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reply under a topic. A deleted reply stays in the list marked as deleted.
 */
public class Reply {

    @SerializedName("id")
    private int id;

    @SerializedName("user")
    private CommunityUser user;

    @SerializedName("content")
    private String content;

    @SerializedName("is_deleted")
    private boolean deleted;

    public int getId() {
        return id;
    }

    public CommunityUser getUser() {
        return user;
    }

    public String getContent() {
        return content;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only flips the local flag and keeps the content; ReplyViewHolder swaps in a deleted note
     * when it binds.
     */
    public void markDeleted() {
        this.deleted = true;
    }
}
