// Stand-in for Facebook Audience Network (not served here); ads are not rebuilt: no ad ever loads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /**
     * Empty here; the SDK's version starts initializing the SDK.
     */
    public static void initialize(Context context) {
    }
}
