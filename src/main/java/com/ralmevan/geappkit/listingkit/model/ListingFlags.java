/*
 * Adds expired, promoted and open flags to the DialogData contract.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.ralmevan.geappkit.webchatkit.models.DialogData;

public interface ListingFlags extends DialogData {
    boolean isExpired();
    boolean isPromoted();
    boolean isOpen();
}
