/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class TransparentPixelAd {
    private final String pixelUrl;

    TransparentPixelAd(String pixelUrl) {
        this.pixelUrl = pixelUrl;
    }

    public String getPixelUrl() {
        return pixelUrl;
    }
}
