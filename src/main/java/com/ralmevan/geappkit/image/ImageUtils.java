/*
 * Decodes content URIs through the application's ContentResolver in two passes. The first pass
 * reads only the bounds; the second decodes with a power-of-two sample size and, if the result is
 * still too large, scales it exactly.
 */
package com.ralmevan.geappkit.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading and resizing bounded by a longest side.
 */
public class ImageUtils {

    /**
     * Decodes the image at uri so that its longest side is at most maxSize.
     */
    public static Bitmap loadScaled(Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels; the stream is consumed,
        // so it is closed here and reopened for the real decode.
        options.inJustDecodeBounds = true;
        InputStream input = open(uri);
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
        int sampleSize = 1;
        // Doubles the sample while halving again would still leave at least maxSize. For example,
        // 4000 px with maxSize 1000 goes 1, 2, 4 and stops at 4000/8 = 500, so the decode comes
        // out at 1000 px.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
            sampleSize *= 2;

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        input = open(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
        if (bitmap == null)
            throw new IOException("Cannot decode " + uri);
        // Power-of-two sampling can stop above maxSize: 3000 px with maxSize 1000 gives sample 2
        // and a 1500 px bitmap, which is then scaled down to 1000.
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize)
            bitmap = scale(bitmap, maxSize);
        return bitmap;
    }

    /**
     * Resizes the bitmap, keeping its aspect ratio, so that its longest side is maxSize.
     */
    public static Bitmap scale(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) maxSize / Math.max(width, height);
        // Math.max keeps a very thin image from rounding a side down to zero pixels.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private static InputStream open(Uri uri) throws IOException {
        InputStream input = AppContextHolder.getInstance().getContext().getContentResolver().openInputStream(uri);
        if (input == null)
            throw new IOException("Cannot open " + uri);
        return input;
    }
}
