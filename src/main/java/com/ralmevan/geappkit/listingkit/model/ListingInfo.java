package com.ralmevan.geappkit.listingkit.model;

import java.util.Date;

/**
 * Price is returned as a String, not a number. Location(ListingInfo) copies the name, address,
 * latitude and longitude from this interface.
 */
public interface ListingInfo {
    /**
     * Listing ID
     */
    int getId();

    /**
     * Listing title
     */
    String getTitle();

    /**
     * Listing point of interest name
     */
    String getName();

    /**
     * Listing point of interest address
     */
    String getAddress();

    /**
     * Listing point of interest postal code
     */
    String getPostalCode();

    /**
     * Listing point of interest latitude
     */
    double getLatitude();

    /**
     * Listing point of interest longitude
     */
    double getLongitude();

    /**
     * Listing price
     */
    String getPrice();

    /**
     * Listing phone number
     */
    String getPhoneNumber();

    /**
     * Listing status
     */
    int getStatus();

    /**
     * Listing posted date
     */
    Date getCreatedDate();

    /**
     * Listing currency
     */
    String getCurrency();

    /**
     * Listing subtitle
     */
    String getSubtitle();
}
