/*
 * Gson model of a full listing as the server sends it: the category, seller, place, photos and
 * attribute values arrive nested in one object. Price and status come as bare ints, each with
 * display text beside it (the currency symbol and the status description). Only getters exist, so
 * an instance holds exactly the JSON it was parsed from, with Java defaults for absent keys.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;
import com.ralmevan.geappkit.listingkit.model.Image;

import java.util.Date;
import java.util.List;

/**
 * A full listing as the server returns it after a fetch, create, update or state change.
 */
public class Classified {

    @SerializedName("id")
    private int id;

    @SerializedName("category")
    private Category category;

    @SerializedName("title")
    private String title;

    /**
     * A whole int with no currency of its own; pair it with currencySymbol when showing it.
     */
    @SerializedName("price")
    private int price;

    @SerializedName("currency_symbol")
    private String currencySymbol;

    /**
     * The number alone; statusDescription is the server's text for it.
     */
    @SerializedName("status")
    private int status;

    @SerializedName("status_description")
    private String statusDescription;

    /**
     * Parsed by whatever date format the Gson instance in use is set up with; null if the key is
     * absent.
     */
    @SerializedName("date_created")
    private Date dateCreated;

    @SerializedName("user")
    private DetailedUser user;

    @SerializedName("description")
    private String description;

    @SerializedName("address")
    private String address;

    @SerializedName("place_name")
    private String placeName;

    /**
     * Absent coordinates read as 0.0, which cannot be told apart from a real point at 0 latitude
     * or longitude.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("postal_code")
    private String postalCode;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("photos")
    private List<Image> photos;

    @SerializedName("attributes")
    private List<AttributeValue> attributes;

    /**
     * The JSON key is is_favorite; Gson maps it onto this field, read through isFavorite().
     */
    @SerializedName("is_favorite")
    private boolean favorite;

    public int getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public DetailedUser getUser() {
        return user;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPlaceName() {
        return placeName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<Image> getPhotos() {
        return photos;
    }

    public List<AttributeValue> getAttributes() {
        return attributes;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
