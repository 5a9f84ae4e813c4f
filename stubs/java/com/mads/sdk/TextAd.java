/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class TextAd {
    private final String text;
    private final ClickBehaviour clickBehaviour;

    TextAd(String text, ClickBehaviour clickBehaviour) {
        this.text = text;
        this.clickBehaviour = clickBehaviour;
    }

    public String getText() {
        return text;
    }

    public ClickBehaviour getClickBehaviour() {
        return clickBehaviour;
    }
}
