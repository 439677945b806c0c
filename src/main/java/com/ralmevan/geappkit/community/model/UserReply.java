/*
 * Gson model of a reply in a user's list: its id, its text, the id of its topic and, when the
 * server embeds it, the topic itself. The embedded topic may be null, so holders check before
 * reading its title.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reply on a user's community page, leading to the topic it was posted under.
 */
public class UserReply {

    @SerializedName("id")
    private int id;

    @SerializedName("topic_id")
    private int topicId;

    @SerializedName("content")
    private String content;

    @SerializedName("topic")
    private SimpleTopic topic;

    public int getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getContent() {
        return content;
    }

    public SimpleTopic getTopic() {
        return topic;
    }
}
