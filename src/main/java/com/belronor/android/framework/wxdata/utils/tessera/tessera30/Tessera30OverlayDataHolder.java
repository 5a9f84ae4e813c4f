/*
 * Tessera 3.0 data holder that also keeps the application context and its own polling controller.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30;

import android.content.Context;

import com.belronor.android.framework.wxdata.utils.MapDataSettings;

/**
 * The overlay data holder of a Tessera 3.0 server, with its tile maps polling.
 */
public class Tessera30OverlayDataHolder extends Tessera30DataHolder {

    /**
     * @param appContext any context of the app; the holder keeps the application
     */
    public Tessera30OverlayDataHolder(Context appContext, MapDataSettings settings) {
        super(settings);
        this.appContext = appContext.getApplicationContext();
        // Created last, after super has set up the parser, and given this holder so its thread can
        // reach the tile binding service.
        this.pollingController = new Tessera30OverlayDataPollingController(settings, this);
    }
}
