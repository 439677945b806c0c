/*
 * Holds the on/off state of each notification kind, mapped by Gson from the is_…_on JSON keys,
 * with a getter and a setter for each one. Setters change only this object, and each field is
 * false until decoded or set, since Java defaults boolean fields to false.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {

    /**
     * JSON keys carry an is_ prefix while the accessors use get and set, so renaming a field must
     * keep its SerializedName to stay compatible with the payload.
     */
    @SerializedName("is_chat_on")
    private boolean chatOn;

    @SerializedName("is_announcement_on")
    private boolean announcementOn;

    @SerializedName("is_favorite_change_on")
    private boolean favoriteChangeOn;

    @SerializedName("is_new_follower_on")
    private boolean newFollowerOn;

    @SerializedName("is_new_review_on")
    private boolean newReviewOn;

    @SerializedName("is_new_reply_on")
    private boolean newReplyOn;

    @SerializedName("is_new_like_on")
    private boolean newLikeOn;

    public boolean getChatOn() {
        return chatOn;
    }

    public void setChatOn(boolean chatOn) {
        this.chatOn = chatOn;
    }

    public boolean getAnnouncementOn() {
        return announcementOn;
    }

    public void setAnnouncementOn(boolean announcementOn) {
        this.announcementOn = announcementOn;
    }

    public boolean getFavoriteChangeOn() {
        return favoriteChangeOn;
    }

    public void setFavoriteChangeOn(boolean favoriteChangeOn) {
        this.favoriteChangeOn = favoriteChangeOn;
    }

    public boolean getNewFollowerOn() {
        return newFollowerOn;
    }

    public void setNewFollowerOn(boolean newFollowerOn) {
        this.newFollowerOn = newFollowerOn;
    }

    public boolean getNewReviewOn() {
        return newReviewOn;
    }

    public void setNewReviewOn(boolean newReviewOn) {
        this.newReviewOn = newReviewOn;
    }

    public boolean getNewReplyOn() {
        return newReplyOn;
    }

    public void setNewReplyOn(boolean newReplyOn) {
        this.newReplyOn = newReplyOn;
    }

    public boolean getNewLikeOn() {
        return newLikeOn;
    }

    public void setNewLikeOn(boolean newLikeOn) {
        this.newLikeOn = newLikeOn;
    }
}
