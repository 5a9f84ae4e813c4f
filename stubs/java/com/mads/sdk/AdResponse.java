/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class AdResponse {
    static final String RESULT_NO_AD = "MADSNOAD";

    private final String result;

    AdResponse(String result) {
        this.result = result;
    }

    /**
     * @return "MADSNOAD": this stand-in has no ads
     */
    public String getResult() {
        return result;
    }

    /**
     * @return null: no image ad
     */
    public ImageAd getImageAd() {
        return null;
    }

    /**
     * @return null: no text ad
     */
    public TextAd getTextAd() {
        return null;
    }

    /**
     * @return null: no tracking pixel
     */
    public TransparentPixelAd getTransparentPixelAd() {
        return null;
    }
}
