/*
 * Loads tile maps and geo features for a Tessera server by giving the subclass's URL to the
 * parser, which writes the results back into this holder. Both updates do nothing once the holder
 * is destroyed. The parser's three checked failures are logged and swallowed, so callers get no
 * signal that an update failed, while runtime exceptions still propagate.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.JSONParseException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;

/**
 * Holder of the data of a Tessera server: its parser loads the tile maps and geo features from
 * the URLs the version-specific holder names.
 */
public abstract class TesseraDataHolder extends OverlayDataHolder {

    private static final String TAG = TesseraDataHolder.class.getSimpleName();

    protected TesseraDataParser parser;

    protected TesseraDataHolder(MapDataSettings settings) {
        super(settings);
        // createParser runs inside this constructor, before the subclass's field initializers and
        // constructor body, so an override must not depend on subclass fields.
        parser = createParser();
    }

    protected abstract TesseraDataParser createParser();

    protected abstract String getTileMapsURL();

    protected abstract String getGeoFeaturesURL();

    @Override
    public void updateTileMapsFromServer() {
        if (isDestroyed()) {
            return;
        }
        String url = getTileMapsURL();
        try {
            // The parser receives this holder and sets the tile maps on it itself; nothing is
            // returned here.
            parser.loadTileMapsData(url, this);
        } catch (ConnectionException e) {
            Log.e(TAG, "Failed to load the tile maps from [" + url + "]", e);
        } catch (JSONParseException e) {
            Log.e(TAG, "Failed to parse the tile maps from [" + url + "]", e);
        } catch (WrongResourceTypeException e) {
            Log.e(TAG, "Wrong resource instead of the tile maps from [" + url + "]", e);
        }
    }

    @Override
    public void updateGeoFeaturesFromServer() {
        if (isDestroyed()) {
            return;
        }
        String url = getGeoFeaturesURL();
        try {
            parser.loadGeoFeatures(url, this);
        } catch (ConnectionException e) {
            Log.e(TAG, "Failed to load the geo features from [" + url + "]", e);
        } catch (JSONParseException e) {
            Log.e(TAG, "Failed to parse the geo features from [" + url + "]", e);
        } catch (WrongResourceTypeException e) {
            Log.e(TAG, "Wrong resource instead of the geo features from [" + url + "]", e);
        }
        if (ConfigInfo.DEBUG) Log.d(TAG, "updateGeoFeaturesFromServer: done");
    }
}
