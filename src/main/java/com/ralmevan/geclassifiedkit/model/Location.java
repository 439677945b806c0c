/*
 * Plain Gson-mapped place: a name and address, coordinates as latitude and longitude, and the
 * Region it belongs to, which in turn holds its cities and country.
 */
package com.ralmevan.geclassifiedkit.model;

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

    @SerializedName("region")
    private Region region;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Region getRegion() {
        return region;
    }
}
