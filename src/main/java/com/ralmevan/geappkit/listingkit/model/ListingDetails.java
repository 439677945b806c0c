package com.ralmevan.geappkit.listingkit.model;

import java.util.Date;

/**
 * Read-only listing summary: rating is a float average, while review, view and like counts are
 * ints. There are no setters, so implementers supply the values.
 */
public interface ListingDetails {
    /**
     * Listing title
     */
    String getTitle();

    /**
     * Listing contact name
     */
    String getContactName();

    /**
     * Listing start date
     */
    Date getStartDate();

    /**
     * Is featured listing?
     */
    boolean isFeatured();

    /**
     * Average rating points star
     */
    float getRating();

    /**
     * Review count
     */
    int getReviewCount();

    /**
     * Is verified listing?
     */
    boolean isVerified();

    /**
     * View count
     */
    int getViewCount();

    /**
     * Like count
     */
    int getLikeCount();

    /**
     * Is expired?
     */
    boolean isExpired();

    /**
     * Is promoted?
     */
    boolean isPromoted();

    /**
     * Is open?
     */
    boolean isOpen();
}
