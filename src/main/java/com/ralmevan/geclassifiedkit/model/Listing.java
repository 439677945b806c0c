/*
 * Carries a listing summary that can be serialized to and from JSON, and can be built from or
 * refreshed by a Classified. toJson and fromJson each build a Gson with the same DateTypeAdapter,
 * so dates round-trip in one format. The version field is written with every serialized listing
 * and defaults to v1.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.json.adapter.DateTypeAdapter;
import com.ralmevan.geappkit.listingkit.model.ListingChatHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Listing implements ListingChatHandler {

    @SerializedName("version")
    private String version = "v1";

    @SerializedName("id")
    private int id;

    @SerializedName("category")
    private Category category;

    @SerializedName("title")
    private String title;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("price")
    private int price;

    @SerializedName("currency_symbol")
    private String currencySymbol;

    @SerializedName("status")
    private int status;

    @SerializedName("status_description")
    private String statusDescription;

    @SerializedName("date_created")
    private Date dateCreated;

    @SerializedName("user")
    private User user;


    /**
     * Gson uses this constructor when decoding, so field initializers such as version keep their
     * defaults for keys absent from the JSON.
     */
    public Listing() {

    }

    /**
     * Copies the summary fields from a Classified and wraps its detailed user in a lighter User;
     * on this path thumbnailUrl is always null.
     */
    public Listing(Classified classified) {
        this.id = classified.getId();
        this.category = classified.getCategory();
        this.title = classified.getTitle();
        this.thumbnailUrl = null;
        this.price = classified.getPrice();
        this.currencySymbol = classified.getCurrencySymbol();
        this.status = classified.getStatus();
        this.statusDescription = classified.getStatusDescription();
        this.dateCreated = classified.getDateCreated();
        this.user = new User(classified.getUser());
    }

    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    public User getUser() {
        return user;
    }

    /**
     * The id of the user who posted the listing.
     */
    public int getUserId() {
        // Needs user to be non-null; a Listing made with the no-argument constructor and no user
        // in its JSON throws NullPointerException here.
        return user.getId();
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
        return gson.toJson(this, Listing.class);
    }

    public static Listing fromJson(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
        return gson.fromJson(json, Listing.class);
    }

    /**
     * Refreshes the same fields as the Classified constructor except thumbnailUrl and user, which
     * keep their current values.
     */
    public void updateFrom(Classified classified) {
        this.id = classified.getId();
        this.category = classified.getCategory();
        this.title = classified.getTitle();
        this.price = classified.getPrice();
        this.currencySymbol = classified.getCurrencySymbol();
        this.status = classified.getStatus();
        this.statusDescription = classified.getStatusDescription();
        this.dateCreated = classified.getDateCreated();
    }

    /**
     * Sets both values together; neither is checked against the other.
     */
    public void setStatus(int status, String statusDescription) {
        this.status = status;
        this.statusDescription = statusDescription;
    }
}
