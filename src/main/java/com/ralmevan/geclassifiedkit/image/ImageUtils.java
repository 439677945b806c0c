/*
 * Encodes bitmaps as JPEG at quality 85 after shrinking them to a size cap, 320 for thumbnails and
 * 1024 for previews; compressToBytes encodes without resizing.
 */
package com.ralmevan.geclassifiedkit.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * JPEG encoding of images before upload: avatars as thumbnails, listing photos in full.
 */
public class ImageUtils {

    private static final int THUMBNAIL_SIZE = 320;
    private static final int PREVIEW_SIZE = 1024;
    private static final int QUALITY = 85;

    public static byte[] compressThumbnail(Bitmap bitmap) {
        return compressToBytes(fit(bitmap, THUMBNAIL_SIZE));
    }

    public static byte[] compressPreview(Bitmap bitmap) {
        return compressToBytes(fit(bitmap, PREVIEW_SIZE));
    }

    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, output);
        return output.toByteArray();
    }

    /**
     * Scales down so that the longest side is at most maxSize, keeping the aspect ratio.
     */
    private static Bitmap fit(Bitmap bitmap, int maxSize) {
        // A bitmap already within the cap is returned as is: 300x200 with cap 320 is untouched,
        // while 640x480 goes to the geappkit scale.
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        return com.ralmevan.geappkit.image.ImageUtils.scale(bitmap, maxSize);
    }
}
