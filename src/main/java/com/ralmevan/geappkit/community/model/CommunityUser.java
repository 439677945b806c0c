/*
 * Gson model holding a forum member's id and nickname; the nickname is what the topic and reply
 * rows display.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A forum member as shown beside topics and replies.
 */
public class CommunityUser {

    @SerializedName("id")
    private int id;

    @SerializedName("nickname")
    private String nickname;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }
}
