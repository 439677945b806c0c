/*
 * Pairs an Image record with a Bitmap of its picture; both start null and are set separately, so
 * either may still be null when read.
 */
package com.ralmevan.geappkit.listingkit.media;

import android.graphics.Bitmap;

import com.ralmevan.geappkit.listingkit.model.Image;

public class ListingPhoto {
    private Image listing;
    private Bitmap photo;

    public Image getListing() {
        return listing;
    }

    public void setListing(Image listing) {
        this.listing = listing;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
