/*
 * Gson model of the signed-in user's account, which also serves as an ItemModel for the profile
 * rows. Fields come from the JSON keys named in the annotations, and Avatar and Settings map
 * nested JSON objects. The clear methods zero badge counters in memory only.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.model.ItemModel;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's own account. An empty Account (id 0) stands for signed out. Besides the
 * profile it carries the unread counters shown as badges.
 */
public class Account implements ItemModel {

    /**
     * Zero is the int default, so an Account built without JSON has id 0.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("username")
    private String username;

    @SerializedName("email")
    private String email;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("avatar")
    // An empty account (signed out) has an empty avatar, so its URL can be read.
    private Avatar avatar = new Avatar();

    /**
     * Unlike avatar, settings and location have no initializer, so they stay null when the JSON
     * lacks them.
     */
    @SerializedName("settings")
    private Settings settings;

    @SerializedName("location")
    private Location location;

    @SerializedName("is_email_verified")
    private boolean emailVerified;

    @SerializedName("is_phone_verified")
    private boolean phoneVerified;

    @SerializedName("is_identity_verified")
    private boolean identityVerified;

    /**
     * verified is its own JSON flag; nothing here derives it from the email, phone and identity
     * flags.
     */
    @SerializedName("is_verified")
    private boolean verified;

    @SerializedName("follower_count")
    private int followerCount;

    @SerializedName("following_count")
    private int followingCount;

    @SerializedName("unread_notification_count")
    private int unreadNotificationCount;

    @SerializedName("unread_community_notification_count")
    private int unreadCommunityNotificationCount;

    @SerializedName("new_follower_count")
    private int newFollowerCount;

    @SerializedName("new_review_count")
    private int newReviewCount;

    /**
     * Gson builds accounts through this no-arg constructor, so initializers such as the empty
     * avatar run before the JSON is applied.
     */
    public Account() {

    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public Settings getSettings() {
        return settings;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public boolean isIdentityVerified() {
        return identityVerified;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    public int getUnreadCommunityNotificationCount() {
        return unreadCommunityNotificationCount;
    }

    /**
     * The clear calls reset a counter locally once the user has seen what it counts.
     */
    public void clearNewFollowerCount() {
        // Only this object changes; nothing in this class tells the server.
        this.newFollowerCount = 0;
    }

    public void clearNewReviewCount() {
        this.newReviewCount = 0;
    }

    public void clearUnreadNotificationCount() {
        this.unreadNotificationCount = 0;
    }

    // The community notices are a row of the Messages tab.
    public void clearUnreadCommunityNotificationCount() {
        this.unreadCommunityNotificationCount = 0;
    }

    // ItemModel: the profile rows show the user name, the email and the avatar.

    @Override
    public String getName() {
        return username;
    }

    @Override
    public String getDescription() {
        return email;
    }

    @Override
    public String getImageUrl() {
        // The check still matters, because an explicit null avatar in the JSON leaves the field
        // null in place of the default.
        if (avatar != null) {
            return avatar.getUrl();
        }
        return null;
    }

    /**
     * An account has no image ratio or list priority; no row reads them.
     */
    @Override
    public float getRatio() {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getFollowerCount() {
        // The ItemModel follower counts come straight from the JSON follower_count and
        // following_count.
        return followerCount;
    }

    @Override
    public int getFollowingCount() {
        return followingCount;
    }

    /**
     * A nested object holding only a url. The default Avatar has a null url, so getImageUrl
     * returns null for a signed-out account.
     */
    public static class Avatar {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * Mirrors the nested settings object: a locale string and a City, both null when absent.
     */
    public static class Settings {

        @SerializedName("locale")
        private String locale;

        @SerializedName("city")
        private City city;

        public String getLocale() {
            return locale;
        }

        public City getCity() {
            return city;
        }
    }
}
