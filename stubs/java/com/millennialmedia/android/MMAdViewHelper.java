/*
 * Plain stand-in for the Millennial Media ad SDK (com.millennialmedia.android), which cannot be had
 * here. It offers only the members the app calls and never delivers an ad: the ad view stays empty.
 */
package com.millennialmedia.android;

public class MMAdViewHelper {

    /**
     * Releases the ad fetching of the view; the stand-in fetches nothing, so there is nothing to
     * release.
     */
    public static void removeAdViewController(MMAdView adView) {
    }
}
