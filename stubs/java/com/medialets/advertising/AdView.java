/*
 * Plain stand-in for the Medialets ad SDK (com.medialets.advertising), which cannot be had here. It
 * offers only the members the app calls and never delivers an ad: the ad sync always fails and the
 * sync listener is told so, so the app's own no-ad path runs.
 */
package com.medialets.advertising;

import android.content.Context;
import android.view.View;

/**
 * An ad view; it shows nothing.
 */
public class AdView extends View {

    public interface AdListener {
        void onAdVisible(AdView adView);

        void onNoAdsAvailable(AdView adView);

        void onFinishedLoadingView(AdView adView);

        void onInterstitialDismissed(AdView adView);
    }

    public AdView(Context context) {
        super(context);
    }
}
