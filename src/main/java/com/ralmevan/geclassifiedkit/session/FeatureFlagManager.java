/*
 * Holds the most recently set feature flags and answers whether each ad type is enabled. Until
 * setFlags is called, or after it is given null, both checks return false, so ads stay off by
 * default.
 */
package com.ralmevan.geclassifiedkit.session;

import com.ralmevan.geclassifiedkit.model.FeatureFlags;

public class FeatureFlagManager {

    private static FeatureFlagManager instance = null;
    private static final Object LOCK = new Object();

    private FeatureFlags flags;

    public static FeatureFlagManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FeatureFlagManager();
            }
            return instance;
        }
    }

    private FeatureFlagManager() {

    }

    public void setFlags(FeatureFlags flags) {
        this.flags = flags;
    }

    public boolean isBannerAdEnabled() {
        if (flags != null) {
            return flags.isBannerAdEnabled();
        }
        return false;
    }

    public boolean isNativeAdEnabled() {
        if (flags != null) {
            return flags.isNativeAdEnabled();
        }
        return false;
    }
}
