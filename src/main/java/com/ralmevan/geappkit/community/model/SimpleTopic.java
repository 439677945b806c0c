/*
 * Gson model of the fields every topic view needs: id, title, author and board. Topic extends it
 * with the full page's fields, and both topic holders bind from it.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A topic as topic lists show it: its author and its board.
 */
public class SimpleTopic {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("user")
    private CommunityUser user;

    @SerializedName("node")
    private Node node;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public CommunityUser getUser() {
        return user;
    }

    public Node getNode() {
        return node;
    }
}
