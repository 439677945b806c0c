/*
 * Turns a byte array into a 32-character hex string using the platform's MD5 MessageDigest.
 */
package com.ralmevan.geappkit.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hash of an uploaded photo, sent beside it.
 */
public class ImageHasher {

    /**
     * Lower-case hex MD5 of the bytes; null when there are no bytes.
     */
    public static String computeHash(byte[] bytes) {
        if (bytes == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
