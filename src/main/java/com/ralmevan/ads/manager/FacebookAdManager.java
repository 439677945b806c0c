package com.ralmevan.ads.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;

/**
 * Process-wide holder for one native ad placement. nativeAd is the latest request, which may still
 * be in flight; loadedAd is the last ad that finished loading.
 */
public class FacebookAdManager {

    private static FacebookAdManager instance;
    private static final Object lock = new Object();

    private Context context;
    private String placementId;
    private NativeAd nativeAd;
    private NativeAd loadedAd = null;

    private FacebookAdManager() {
    }

    /**
     * Creates the instance on first use. The lock makes concurrent first calls share one object.
     */
    public static FacebookAdManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FacebookAdManager();
            }
            return instance;
        }
    }

    /**
     * Must run before loadAd, which builds its NativeAd from the context and placement id stored
     * here.
     */
    public void initialize(Context context, String placementId) {
        AudienceNetworkAds.initialize(context);

        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Each call replaces nativeAd, so onAdLoaded drops any response to an earlier request. The
     * earlier request is destroyed unless it is loadedAd, which may still be shown.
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
                Log.e("FacebookAdManager", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                Log.e("FacebookAdManager", "Native ad failed to load: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("FacebookAdManager", "Native ad is loaded and ready to be displayed!");

                // Only accept the ad of the latest request
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // loadedAd keeps the previous ad until a newer one arrives. An error leaves it
                // unchanged.
                FacebookAdManager.this.loadedAd = nativeAd;

                // Broadcast notification
                Intent intent = new Intent("kNativeAdLoadedNotification");
                BroadcastHub.getInstance().sendBroadcast(intent);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("FacebookAdManager", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("FacebookAdManager", "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build()
        );
    }

    /**
     * Once any ad has loaded this stays true, because loadedAd is never cleared.
     */
    public boolean isAdLoaded() {
        return this.loadedAd != null;
    }

    // Starts loading the next ad and returns the one loaded before
    public NativeAd getNativeAd() {
        // The new request starts first, but its result arrives later through onAdLoaded. The value
        // returned is the earlier ad, or null if none has loaded yet.
        loadAd();
        return this.loadedAd;
    }
}
