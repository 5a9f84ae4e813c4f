/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class ImageAd {
    private final String url;
    private final ClickBehaviour clickBehaviour;

    ImageAd(String url, ClickBehaviour clickBehaviour) {
        this.url = url;
        this.clickBehaviour = clickBehaviour;
    }

    public String getUrl() {
        return url;
    }

    public ClickBehaviour getClickBehaviour() {
        return clickBehaviour;
    }
}
