package com.ralmevan.geappkit.listingkit.model;

import java.util.Date;

/**
 * A smaller view than ListingInfo, carrying a thumbnail URL and description for list rows.
 */
public interface ListingPreview {
    /**
     * Listing ID
     */
    int getId();

    /**
     * Listing title
     */
    String getTitle();

    /**
     * Listing description
     */
    String getDescription();

    /**
     * Listing thumbnail image URL
     */
    String getThumbnailUrl();

    /**
     * Listing created date
     */
    Date getCreatedDate();
}
