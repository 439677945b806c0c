/*
 * Image helpers for chat messages: JPEG compression, loading a scaled bitmap from a Uri, encoding
 * a Base64 thumbnail within a size limit, and decoding the thumbnail embedded in a message's JSON
 * content.
 */
package com.ralmevan.geappkit.webchatkit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.image.ImageUtils;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.webchatkit.models.ImageMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ChatImageUtils {
    /**
     * Compresses in memory at JPEG quality 50, so each call returns a new byte array.
     */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    /**
     * The limit is on the length of the Base64 string, not the raw bytes: at most 7168 characters,
     * line breaks from Base64.DEFAULT included.
     */
    private static final int THUMBNAIL_REQUIRED_SIZE = 7 * 1024; // 7kb

    /**
     * Returns null when ImageUtils raises an IOException, since the exception is swallowed.
     */
    public static Bitmap loadScaledBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.loadScaled(uri, 1280);
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * Tries 120, then 100, then 80, each time scaling the original bitmap, and returns the first
     * encoding within the limit. Returns null if all three are too large.
     */
    public static String encodeThumbnail(Bitmap bitmap) {
        Bitmap scaledBitmap = ImageUtils.scale(bitmap, 120);
        byte[] imageBytes = compressToJpeg(scaledBitmap);
        String thumbnailImageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        if (thumbnailImageData.length() <= THUMBNAIL_REQUIRED_SIZE) {
            Logger.debug("ChatImageHelper",
                    String.format(Locale.US,
                    "getChatThumbnailData thumbnailImageData: %d", thumbnailImageData.length()));

            return thumbnailImageData;
        }

        scaledBitmap = ImageUtils.scale(bitmap, 100);
        imageBytes = compressToJpeg(scaledBitmap);
        String smallThumbnailImageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        if (smallThumbnailImageData.length() <= THUMBNAIL_REQUIRED_SIZE) {
            Logger.debug("ChatImageHelper",
                        String.format(Locale.US,
                        "getChatThumbnailData smallThumbnailImageData: %d", smallThumbnailImageData.length()));

            return smallThumbnailImageData;
        }

        scaledBitmap = ImageUtils.scale(bitmap, 80);
        imageBytes = compressToJpeg(scaledBitmap);
        String tinyThumbnailImageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        if (tinyThumbnailImageData.length() <= THUMBNAIL_REQUIRED_SIZE) {
            Logger.debug("ChatImageHelper",
                    String.format(Locale.US,
                    "getChatThumbnailData tinyThumbnailImageData: %d", tinyThumbnailImageData.length()));

            return tinyThumbnailImageData;
        }

        return null;
    }

    public static Bitmap decodeThumbnail(String json) {
        ImageMessage im = ImageMessage.fromJson(json);
        // Returns null when the JSON does not parse or carries no thumbnail.
        if (im == null || TextUtils.isEmpty(im.getThumbnail())) {
            return null;
        }

        byte[] imageBytes = Base64.decode(im.getThumbnail(), Base64.DEFAULT);
        if (imageBytes.length > 0) {
            // The cast truncates before rounding, so the result is effectively floor(1280 /
            // density): density 2.0 gives 640, and density 3.0 gives 426.
            int size = Math.round((int) (
                    1280.0F / AppContextHolder.getInstance().getContext().getResources().getDisplayMetrics().density));
            return ImageUtils.scale(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), size);
        }

        return null;
    }
}
