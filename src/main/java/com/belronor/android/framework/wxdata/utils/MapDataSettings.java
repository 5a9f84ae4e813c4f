/*
 * Declares the map settings the data layer reads, so its code depends on this interface rather
 * than on the config classes. Each getter returns a value from the config, some with a suffix
 * appended, as the method comments say, and WxAppDataSettings extends the interface with the rest
 * of the app's settings.
 */
package com.belronor.android.framework.wxdata.utils;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.weather.utils.settings.Tessera;

/**
 * The map settings the data layer reads: which layers and overlays the Tessera version can
 * identify, the loop frame limit and the Tessera and tile server settings of the config.
 */
public interface MapDataSettings {

    boolean isLayerIdentifiable(Layer layer);

    boolean isOverlayIdentifiable(GeoOverlay overlay);

    boolean isOverlayCategoryIdentifiable(OverlayCategory category);

    /**
     * The most loop frames for the current connection (config LoopingRestrictions).
     */
    int getFrameLimitForLooping();

    /**
     * The Tessera element of the config (version, domain, release, culture, member and map ids).
     */
    Tessera getTesseraConfiguration();

    /**
     * LayerTilesURL of the config, with "/en-us/" appended.
     */
    String getLayerTilesUrl();

    /**
     * TokenService/SharedKey of the config.
     */
    String getTokenSharedKey();

    /**
     * TokenService/MemberID of the config.
     */
    String getTokenMemberId();
}
