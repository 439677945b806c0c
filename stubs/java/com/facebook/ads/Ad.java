// Stand-in for Facebook Audience Network (not served here); ads are not rebuilt: no ad ever loads.
package com.facebook.ads;

/**
 * Declares no members, unlike Audience Network's Ad, which declares loadAd and destroy.
 */
public interface Ad {
}
