/*
 * A named place with an address and coordinates. It can be built empty, from explicit values, or
 * from a ListingInfo, and afterwards only the address can change.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

public class Location {
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    /**
     * Leaves name and address null and both coordinates at 0.0.
     */
    public Location() {
    }

    public Location(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads name, address, latitude and longitude once, so later changes in the ListingInfo do not
     * reach this Location; a null argument throws NullPointerException.
     */
    public Location(ListingInfo listingInfo) {
        this.name = listingInfo.getName();
        this.address = listingInfo.getAddress();
        this.latitude = listingInfo.getLatitude();
        this.longitude = listingInfo.getLongitude();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
