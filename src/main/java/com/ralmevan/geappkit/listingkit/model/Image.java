/*
 * An image record read from JSON, an id plus a URL, whose equality rests on the id alone.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

public class Image {
    @SerializedName("id")
    private int id;
    @SerializedName("image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }

        // Any other object, including null, goes to Object.equals, which compares identity and so
        // returns false here.
        if (!(o instanceof Image)) {
            return super.equals(o);
        }

        Image other = (Image)o;
        // Two images with id 7 but different URLs compare equal.
        return other.getId() == id;
    }
}
