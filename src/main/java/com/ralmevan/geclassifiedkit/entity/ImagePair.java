/*
 * Holds two bitmaps of one picked image; the constructor sets both, and no method changes them
 * afterwards.
 */
package com.ralmevan.geclassifiedkit.entity;

import android.graphics.Bitmap;

/**
 * A picked image in two sizes; either may be null.
 */
public class ImagePair {

    private Bitmap thumbnail;

    private Bitmap preview;

    public ImagePair(Bitmap thumbnail, Bitmap preview) {
        this.thumbnail = thumbnail;
        this.preview = preview;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Bitmap getPreview() {
        return preview;
    }
}
