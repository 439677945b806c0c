/*
 * Singleton through which chat code reads host-app configuration: chat endpoint URLs, the language
 * tag, icon and placeholder drawables, colors, and the texts for message states and previews. Each
 * getter forwards straight to the Source set with setSource, so nothing is cached and the Source
 * decides every value at call time. Calling a getter before setSource throws NullPointerException.
 */
package com.ralmevan.geappkit.webchatkit.providers;

import android.graphics.drawable.Drawable;

public class ResourceProvider {

    public interface Source {

        /**
         * The Source supplies both URLs separately; nothing here derives one from the other.
         */
        String getChatUrl();

        String getChatHttpUrl();

        String getLanguageTag();

        Drawable getIcon();

        int getPrimaryColor();

        Drawable getPlaceholder();

        int getProgressColor();

        int getErrorColor();

        /**
         * These texts' names match the MessageStatus states Sending, SendBlocked, SendFailed,
         * Downloading and DownloadFailed.
         */
        String getSendingText();

        String getBlockedText();

        String getFailedText();

        String getDownloadingText();

        String getDownloadFailedText();

        /**
         * Preview texts for image, listing and user content.
         */
        String getImagePreviewText();

        String getListingPreviewText();

        String getUserPreviewText();
    }

    // Singleton

    private static ResourceProvider instance;
    private static final Object lock = new Object();

    public static ResourceProvider getInstance() {
        // Creation happens under the lock, so concurrent first calls share one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new ResourceProvider();
            }
            return instance;
        }
    }

    private ResourceProvider() {
    }

    // Tools

    private Source source;

    /**
     * A new source takes effect on the next getter call, since no value is kept here.
     */
    public void setSource(Source source) {
        this.source = source;
    }

    public String getChatUrl() {
        return this.source.getChatUrl();
    }

    public String getChatHttpUrl() {
        return this.source.getChatHttpUrl();
    }

    public String getLanguageTag() {
        return this.source.getLanguageTag();
    }

    public Drawable getIcon() {
        return this.source.getIcon();
    }

    public int getPrimaryColor() {
        return this.source.getPrimaryColor();
    }

    public Drawable getPlaceholder() {
        return this.source.getPlaceholder();
    }

    public int getProgressColor() {
        return source.getProgressColor();
    }

    public int getErrorColor() {
        return this.source.getErrorColor();
    }

    public String getSendingText() {
        return this.source.getSendingText();
    }

    public String getBlockedText() {
        return this.source.getBlockedText();
    }

    public String getFailedText() {
        return this.source.getFailedText();
    }

    public String getDownloadingText() {
        return this.source.getDownloadingText();
    }

    public String getDownloadFailedText() {
        return this.source.getDownloadFailedText();
    }

    public String getImagePreviewText() {
        return this.source.getImagePreviewText();
    }

    public String getListingPreviewText() {
        return this.source.getListingPreviewText();
    }

    public String getUserPreviewText() {
        return this.source.getUserPreviewText();
    }

}
