/*
 * Holds a user's full profile as decoded from JSON by Gson and presents it through the
 * ListingDetails interface, so generic listing screens can show a user as if it were a listing.
 * Several interface methods map onto user fields: getTitle gives the username, getStartDate the
 * join date, isFeatured the admin flag, isVerified the following status, getViewCount the
 * following count and getLikeCount the follower count. The profile-backed methods return null or
 * false when no profile was decoded. follow, unfollow, block and unblock change only this object's
 * fields.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.listingkit.model.ListingDetails;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DetailedUser implements ListingDetails {

    @SerializedName("id")
    private int id;

    @SerializedName("username")
    private String username;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("date_joined")
    private Date dateJoined;

    @SerializedName("is_admin")
    private boolean admin;

    @SerializedName("rating")
    private float rating;

    @SerializedName("review_count")
    private int reviewCount;

    @SerializedName("following_status")
    private boolean followingStatus;

    @SerializedName("following_count")
    private int followingCount;

    @SerializedName("follower_count")
    private int followerCount;

    @SerializedName("blocking_status")
    private boolean blockingStatus;

    @SerializedName("reviewing_status")
    private boolean reviewingStatus;

    @SerializedName("profile")
    private Profile profile;

    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public Date getStartDate() {
        return dateJoined;
    }

    @Override
    public boolean isFeatured() {
        return admin;
    }

    @Override
    public float getRating() {
        return rating;
    }

    @Override
    public int getReviewCount() {
        return reviewCount;
    }

    @Override
    public boolean isVerified() {
        return followingStatus;
    }

    @Override
    public int getViewCount() {
        return followingCount;
    }

    @Override
    public int getLikeCount() {
        return followerCount;
    }

    public boolean getBlockingStatus() {
        return blockingStatus;
    }

    public boolean getReviewingStatus() {
        return reviewingStatus;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Returns the profile's avatar URL, not a name; null when the profile is missing.
     */
    @Override
    public String getContactName() {
        if (this.profile != null) {
            return this.profile.getAvatarUrl();
        }
        return null;
    }

    @Override
    public boolean isExpired() {
        if (this.profile != null) {
            return this.profile.isExpired();
        }
        return false;
    }

    @Override
    public boolean isPromoted() {
        if (this.profile != null) {
            return this.profile.isPromoted();
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        if (this.profile != null) {
            return this.profile.isOpen();
        }
        return false;
    }

    /**
     * Sets the follow status and raises followerCount by one, so getLikeCount reflects the change
     * at once; e.g. 10 followers becomes 11, and a following unfollow brings it back to 10.
     */
    public void follow() {
        this.followingStatus = true;
        this.followerCount++;
    }


    public void unfollow() {
        this.followingStatus = false;
        this.followerCount--;
    }


    public void block() {
        this.blockingStatus = true;
    }

    public void unblock() {
        this.blockingStatus = false;
    }
}
