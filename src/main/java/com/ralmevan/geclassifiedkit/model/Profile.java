/*
 * Gson-filled public profile: an avatar address and three true-or-false badges, each false when
 * its key is missing.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The public part of a user's profile: the avatar URL (read as the contact image) and three badges.
 */
public class Profile {

    /**
     * The JSON key avatar holds a URL, handed out by getAvatarUrl(); null when absent.
     */
    @SerializedName("avatar")
    private String avatar;

    @SerializedName("is_expired")
    private boolean expired;

    @SerializedName("is_promoted")
    private boolean promoted;

    @SerializedName("is_open")
    private boolean open;

    public String getAvatarUrl() {
        return avatar;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean isOpen() {
        return open;
    }
}
