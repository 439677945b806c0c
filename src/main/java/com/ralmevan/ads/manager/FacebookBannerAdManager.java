package com.ralmevan.ads.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;

/**
 * Same flow as FacebookAdManager for the banner placement. getNativeAd here does not start a new
 * request, so callers must call loadAd themselves.
 */
public class FacebookBannerAdManager {

    private static FacebookBannerAdManager instance;
    private static final Object lock = new Object();

    private Context context;
    private String placementId;
    private NativeAd nativeAd;
    private NativeAd loadedAd = null;

    private FacebookBannerAdManager() {
    }

    public static FacebookBannerAdManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FacebookBannerAdManager();
            }
            return instance;
        }
    }

    /**
     * Only stores the values loadAd needs and does no SDK setup of its own. Both must be set
     * before loadAd.
     */
    public void initialize(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Replaces nativeAd on every call, so only the latest request can set loadedAd. The earlier
     * request is destroyed unless it is loadedAd, which may still be shown.
     */
    public void loadAd() {
        if (this.nativeAd != null && this.nativeAd != this.loadedAd) {
            this.nativeAd.destroy();
        }
        this.nativeAd = new NativeAd(this.context, this.placementId);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("FacebookBannerAdManager", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                Log.e("FacebookBannerAdManager", "Native ad failed to load: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("FacebookBannerAdManager", "Native ad is loaded and ready to be displayed!");

                // Only accept the ad of the latest request
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Kept until a later ad loads. Failures don't clear it.
                FacebookBannerAdManager.this.loadedAd = nativeAd;

                // Broadcast notification
                Intent intent = new Intent("kNativeBannerAdLoadedNotification");
                // Listeners can tell this apart from the full native ad notification by its action
                // string.
                BroadcastHub.getInstance().sendBroadcast(intent);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("FacebookBannerAdManager", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("FacebookBannerAdManager", "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build()
        );
    }

    public boolean isAdLoaded() {
        return this.loadedAd != null;
    }

    /**
     * Returns the same ad on every call until a newer load succeeds. Returns null if none has
     * loaded.
     */
    public NativeAd getNativeAd() {
        return this.loadedAd;
    }
}
