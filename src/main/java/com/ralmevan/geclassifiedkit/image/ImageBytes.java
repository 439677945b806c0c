/*
 * Downloads an image URL with the shared OkHttp client and returns the body bytes, or null on
 * failure.
 */
package com.ralmevan.geclassifiedkit.image;

import com.ralmevan.geclassifiedkit.network.HttpClientManager;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads back the bytes of an image already stored on the server, from its URL.
 */
public class ImageBytes {

    /**
     * Returns null when the image cannot be fetched. Blocks while downloading.
     */
    public static byte[] toBytes(String url) {
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response on every path; a status outside 200–299 returns
        // null instead of the error page's bytes.
        try (Response response = HttpClientManager.getInstance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().bytes();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
