/*
 * Abstract loader that a version-specific subclass completes: each load method fetches a URL,
 * parses it and hands the resulting lists to the data holder through the setDataHolder helpers.
 * Parsed objects come from three object pools that grow on demand and never shrink. Before a
 * parse, a subclass resets a pool's index, then draws objects in order, each one re-initialised
 * with init. Because instances are reused, lists handed out by an earlier parse point at objects
 * whose fields change when the next parse draws them again.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.JSONParseException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.framework.wxdata.tiles.tessera.TileMap;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.TesseraLayerSettings;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.TesseraLayerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Tessera parsers: loads the tile maps and geo features into a data holder. The
 * parsed objects come from pools that hand the same instances out again, from the first one,
 * after each reset.
 */
public abstract class TesseraDataParser {

    /**
     * Not static, because getClass gives the concrete parser's name, so log lines name the
     * subclass.
     */
    protected final String TAG = getClass().getSimpleName();

    protected MapDataSettings settings;

    protected final TileMapsPool tileMapsPool = new TileMapsPool();
    protected final GeoFeaturesPool geoFeaturesPool = new GeoFeaturesPool();
    protected final TesseraLayerSettingsPool tesseraLayerSettingsPool = new TesseraLayerSettingsPool();

    protected TesseraDataParser(MapDataSettings settings) {
        this.settings = settings;
    }

    protected abstract void loadTileMapsData(String url, TesseraDataHolder dataHolder)
            throws ConnectionException, JSONParseException, WrongResourceTypeException;

    protected abstract void loadGeoFeatures(String url, TesseraDataHolder dataHolder)
            throws ConnectionException, JSONParseException, WrongResourceTypeException;

    protected void setDataHolderTileMaps(TesseraDataHolder dataHolder, List<TileMap> tileMaps) {
        // Passes the list reference itself; with pooled entries, the holder's list shares objects
        // that the next parse will init again.
        dataHolder.setTileMaps(tileMaps);
    }

    protected void setDataHolderModelRunTileMaps(TesseraDataHolder dataHolder, List<TileMap> modelRunTileMaps) {
        dataHolder.setModelRunTileMaps(modelRunTileMaps);
    }

    protected void setDataHolderGeoFeatures(TesseraDataHolder dataHolder, List<GeoFeature> geoFeatures) {
        dataHolder.setGeoFeatures(geoFeatures);
    }

    protected static class TileMapsPool {
        private final List<TileMap> pool = new ArrayList<TileMap>();
        private int nextTileMapIndex;

        public void resetNextTileMapIndex() {
            nextTileMapIndex = 0;
        }

        public TileMap getTileMap(String uri, String timeValue, String dataExt, int maxZoom,
                                  int cacheModifierIdx, int[] cacheModifiers, int[] iterations,
                                  String cipher, String tesseraLayerId, String modelRun) {
            // The index can only reach the size, never pass it: it grows by one, and a new entry
            // is added whenever it reaches the end. After a parse of 3 maps the pool holds 3.
            // After a reset, a parse of 5 re-inits those 3 and adds 2, leaving 5.
            if (nextTileMapIndex == pool.size()) {
                pool.add(new TileMap());
            }
            TileMap tileMap = pool.get(nextTileMapIndex++);
            tileMap.init(uri, timeValue, dataExt, maxZoom, cacheModifierIdx, cacheModifiers, iterations,
                    cipher, tesseraLayerId, modelRun);
            return tileMap;
        }
    }

    protected static class GeoFeaturesPool {
        private final List<GeoFeature> pool = new ArrayList<GeoFeature>();
        private int nextGeoFeatureIndex;

        public void resetNextGeoFeatureIndex() {
            nextGeoFeatureIndex = 0;
        }

        public GeoFeature getGeoFeature(String uri, String timeValue, String dataExt, int cacheModifierIdx,
                                        int[] cacheModifiers, int[] iterations, String cipher, String tesseraId) {
            // Same growth rule as TileMapsPool: reuse by index, and add a new GeoFeature only at
            // the end.
            if (nextGeoFeatureIndex == pool.size()) {
                pool.add(new GeoFeature());
            }
            GeoFeature geoFeature = pool.get(nextGeoFeatureIndex++);
            geoFeature.init(uri, timeValue, dataExt, cacheModifierIdx, cacheModifiers, iterations, cipher, tesseraId);
            return geoFeature;
        }
    }

    protected static class TesseraLayerSettingsPool {
        private final List<TesseraLayerSettings> pool = new ArrayList<TesseraLayerSettings>();
        private int nextTesseraLayerSettingsIndex;

        public void resetNextTesseraLayerSettingsIndex() {
            nextTesseraLayerSettingsIndex = 0;
        }

        public TesseraLayerSettings getTesseraLayerSettings(TesseraLayerType type, String id, String label, int maxZoom) {
            // Same as the other pools; TesseraLayerSettings.init sets all four of its fields, so a
            // reused instance keeps nothing from before.
            if (nextTesseraLayerSettingsIndex == pool.size()) {
                pool.add(new TesseraLayerSettings());
            }
            TesseraLayerSettings layerSettings = pool.get(nextTesseraLayerSettingsIndex++);
            layerSettings.init(type, id, label, maxZoom);
            return layerSettings;
        }
    }
}
