/*
 * Gson-filled ad switches from the server: each key absent from the JSON leaves its flag false, so
 * that ad stays off unless the server sends true.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server-side switches from the config endpoint: the first turns on the banner ad, the second the
 * native ad.
 */
public class FeatureFlags {

    @SerializedName("banner_ad_enabled")
    private boolean bannerAdEnabled;

    @SerializedName("native_ad_enabled")
    private boolean nativeAdEnabled;

    public boolean isBannerAdEnabled() {
        return bannerAdEnabled;
    }

    public boolean isNativeAdEnabled() {
        return nativeAdEnabled;
    }
}
