/*
 * Gson target for a user's community data. The topics and replies lists are filled from the JSON
 * keys of the same names and stay null when a key is absent.
 */
package com.ralmevan.geclassifiedkit.api.model;

import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.model.UserReply;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A user's community page: the topics they started and the replies they wrote.
 */
public class CommunityProfile {

    @SerializedName("topics")
    private List<SimpleTopic> topics;

    @SerializedName("replies")
    private List<UserReply> replies;

    public List<SimpleTopic> getTopics() {
        return topics;
    }

    public List<UserReply> getReplies() {
        return replies;
    }
}
