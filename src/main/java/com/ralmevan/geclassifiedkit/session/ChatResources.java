/*
 * Singleton the chat kit asks for addresses, locale and look: the URLs come from CountryManager,
 * and the texts, colours and drawables come from the app's resources through the context
 * AppContextHolder holds. Every getter reads afresh on each call, so nothing goes stale after a
 * region or language change, and nothing works before that context is set.
 */
package com.ralmevan.geclassifiedkit.session;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.ralmevan.geclassifiedkit.R;

import java.util.Locale;

/**
 * The app's side of the chat kit's ResourceProvider: the chat server's addresses from the region
 * config (the WebSocket and the HTTP base) and the texts, colours and
 * pictures the chat rows show.
 */
public class ChatResources implements ResourceProvider.Source {

    private static ChatResources instance;
    private static final Object LOCK = new Object();

    public static ChatResources getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ChatResources();
            }
            return instance;
        }
    }

    private ChatResources() {
    }

    private static Context context() {
        // Read on every call rather than kept in a field, so this singleton holds no Context of
        // its own.
        return AppContextHolder.getInstance().getContext();
    }

    @Override
    public String getChatUrl() {
        // Not cached, so the chat kit sees whatever CountryManager reports at the moment it asks.
        return CountryManager.getInstance().getChatUrl();
    }

    @Override
    public String getChatHttpUrl() {
        return CountryManager.getInstance().getChatHttpUrl();
    }

    @Override
    public String getLanguageTag() {
        // The default locale at call time as a BCP 47 tag, for example "en-US" for English in the
        // United States.
        return Locale.getDefault().toLanguageTag();
    }

    @Override
    public Drawable getIcon() {
        return ContextCompat.getDrawable(context(), R.drawable.placeholder);
    }

    @Override
    public int getPrimaryColor() {
        // Returns a resolved colour int, not the resource id, so the kit can apply it directly.
        return ContextCompat.getColor(context(), R.color.colorPrimary);
    }

    @Override
    public Drawable getPlaceholder() {
        return ContextCompat.getDrawable(context(), R.drawable.image_placeholder);
    }

    @Override
    public int getProgressColor() {
        return ContextCompat.getColor(context(), R.color.chatStatusProgress);
    }

    @Override
    public int getErrorColor() {
        return ContextCompat.getColor(context(), R.color.chatStatusError);
    }

    @Override
    public String getSendingText() {
        // Looked up in the current configuration at call time, so the status text follows the
        // device language.
        return context().getString(R.string.chatStatusSending);
    }

    @Override
    public String getBlockedText() {
        return context().getString(R.string.chatStatusBlocked);
    }

    @Override
    public String getFailedText() {
        return context().getString(R.string.chatStatusFailed);
    }

    @Override
    public String getDownloadingText() {
        return context().getString(R.string.chatStatusDownloading);
    }

    @Override
    public String getDownloadFailedText() {
        return context().getString(R.string.chatStatusDownloadFailed);
    }

    @Override
    public String getImagePreviewText() {
        return context().getString(R.string.chatPreviewImage);
    }

    @Override
    public String getListingPreviewText() {
        return context().getString(R.string.chatPreviewListing);
    }

    @Override
    public String getUserPreviewText() {
        return context().getString(R.string.chatPreviewUser);
    }
}
