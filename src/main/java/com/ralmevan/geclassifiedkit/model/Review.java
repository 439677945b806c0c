/*
 * Adapts a review to the ListingPreview interface so list views can show it like a listing
 * preview. The interface slots are reused: getThumbnailUrl returns the review text, getId the star
 * rating, getTitle the reviewer's username and getDescription the reviewer's avatar URL. The
 * review's own id is available through getReviewId.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.listingkit.model.ListingPreview;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Review implements ListingPreview {

    @SerializedName("id")
    private int id;

    @SerializedName("user")
    private User user;

    @SerializedName("content")
    private String content;

    @SerializedName("rating")
    private int rating;

    @SerializedName("date_created")
    private Date dateCreated;

    public int getReviewId() {
        return id;
    }


    public User getUser() {
        return user;
    }


    @Override
    public String getThumbnailUrl() {
        return content;
    }

    @Override
    public int getId() {
        return rating;
    }

    @Override
    public Date getCreatedDate() {
        return dateCreated;
    }

    @Override
    public String getTitle() {
        if (user != null) {
            return user.getUsername();
        }
        return null;
    }

    @Override
    public String getDescription() {
        if (user != null && user.getProfile() != null) {
            return user.getProfile().getAvatarUrl();
        }
        return null;
    }
}
