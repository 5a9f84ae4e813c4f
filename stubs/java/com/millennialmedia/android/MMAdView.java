/*
 * Plain stand-in for the Millennial Media ad SDK (com.millennialmedia.android), which cannot be had
 * here. It offers only the members the app calls and never delivers an ad: the ad view stays empty.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Hashtable;

/**
 * A banner ad view that fetches its ads itself; it never gets one.
 */
public class MMAdView extends FrameLayout {

    public MMAdView(Activity activity, String apid, String adType, int refreshInterval,
                    Hashtable<String, String> metaData, boolean accelerate) {
        super(activity);
    }
}
