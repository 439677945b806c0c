/*
 * Lightweight user model that presents a user through the ListingFlags interface and can be
 * decoded from JSON or derived from a DetailedUser. The profile-backed methods return the
 * profile's value, or null or false when there is no profile. fromJson uses a Gson with
 * DateTypeAdapter, so date_joined is read in the same format Listing uses for its dates.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.json.adapter.DateTypeAdapter;
import com.ralmevan.geappkit.listingkit.model.ListingFlags;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class User implements ListingFlags {

    @SerializedName("version")
    private String version = "v1";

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

    @SerializedName("profile")
    private Profile profile;


    public User() {

    }

    /**
     * Copies the identity fields and shares the same Profile object; getTitle and getStartDate are
     * called because DetailedUser exposes the username and join date through them.
     */
    public User(DetailedUser user) {
        this.id = user.getId();
        this.username = user.getTitle();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.dateJoined = user.getStartDate();
        this.profile = user.getProfile();
    }


    public int getId() {
        return id;
    }

    @Override
    public String getUsername() {
        return username;
    }


    @Override
    public Date getDateJoined() {
        return dateJoined;
    }

    public Profile getProfile() {
        return profile;
    }


    /**
     * Returns the avatar URL from the profile, not a name.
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

    public static User fromJson(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
        return gson.fromJson(json, User.class);
    }
}
