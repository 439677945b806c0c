/*
 * Gson model of a forum notice: the topic it points to, its text and its created_at time, which is
 * read as ISO-8601 when parsed through JsonConverter.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A forum notice (a reply, a like) shown as the community row of the chat list.
 */
public class CommunityNotification {

    @SerializedName("topic_id")
    private int topicId;

    @SerializedName("message")
    private String message;

    @SerializedName("created_at")
    private Date createdAt;

    public int getTopicId() {
        return topicId;
    }

    public String getMessage() {
        return message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
