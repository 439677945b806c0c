/*
 * Gson-mapped record of a chat user, where each field's SerializedName gives its JSON key. The id,
 * username, avatar URL and flags are plain values; dateJoined and updated are Date fields, so
 * parsing them depends on how the Gson instance that reads this class handles dates. Apart from
 * the getters and setters, resetBlocking rewrites the blocking flag and markSynced sets synced.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChatUser {

    @SerializedName("id")
    private int id;

    @SerializedName("username")
    private String username;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("blocking")
    private boolean blocking;

    @SerializedName("reviewing")
    private boolean reviewing;

    @SerializedName("date_joined")
    private Date dateJoined;

    @SerializedName("updated")
    private Date updated;

    @SerializedName("from_user")
    private boolean fromUser;

    /**
     * Has no getter or setter; only markSynced writes it, and only ever to true.
     */
    @SerializedName("synced")
    private boolean synced;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isReviewing() {
        return reviewing;
    }

    public void setReviewing(boolean reviewing) {
        this.reviewing = reviewing;
    }

    public Date getDateJoined() {
        return dateJoined;
    }

    public void setDateJoined(Date dateJoined) {
        this.dateJoined = dateJoined;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }

    /**
     * Same effect as setBlocking: the flag is overwritten with the given value.
     */
    public void resetBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void markSynced() {
        this.synced = true;
    }


}
