/*
 * Plain stand-in for the Medialets ad SDK (com.medialets.advertising), which cannot be had here. It
 * offers only the members the app calls and never delivers an ad: the ad sync always fails and the
 * sync listener is told so, so the app's own no-ad path runs.
 */
package com.medialets.advertising;

import android.content.Context;

/**
 * A banner ad view of the given size; it shows nothing.
 */
public class BannerAdView extends AdView {
    private String slotName;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public void setHeight(int height) {
        setMinimumHeight(height);
    }

    public void setWidth(int width) {
        setMinimumWidth(width);
    }

    /**
     * Prepares the next ad of the slot; there is none.
     */
    public void prepare() {
    }
}
