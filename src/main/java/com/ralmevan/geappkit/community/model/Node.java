/*
 * Gson model of a board, with setters so code can also build a Node by hand. Description and topic
 * count can be set or parsed, but have no getters here.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A forum board that topics are posted in.
 */
public class Node {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("topic_count")
    private int topicCount;

    /**
     * Fields start at 0 and null until Gson or the setters fill them.
     */
    public Node() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }
}
