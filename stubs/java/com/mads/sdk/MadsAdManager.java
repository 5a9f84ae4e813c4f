/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class MadsAdManager {
    private static final String TAG = "MadsAdManager(stand-in)";

    public MadsAdManager() {
    }

    /**
     * Answers every request with the result "MADSNOAD" and no ad.
     */
    public AdResponse requestAd(AdRequest request, Context context) {
        Log.d(TAG, "requestAd: no ad delivered (publisher " + request.getPublisherId() + ")");
        return new AdResponse(AdResponse.RESULT_NO_AD);
    }

    /**
     * Loads no image.
     */
    public Bitmap requestImage(String url, int timeout) {
        return null;
    }

    /**
     * Sends no tracking request.
     */
    public void requestTransparentPixelForTracking(String url, int timeout) {
    }
}
