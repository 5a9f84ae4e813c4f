package com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *         Container for static Tessera settings
 */

public class Tessera30SettingsHolder {

    /**
     * LinkedHashMap keeps registration order, which getRasterLayerIDsSequece relies on.
     * Registering an id again replaces its settings but keeps the id's original position.
     */
    private Map<String, TesseraLayerSettings> layersSettings = new LinkedHashMap<String, TesseraLayerSettings>();

    /**
     * Check if layer related to layerId is supported.
     * 
     * @param tesseraLayerId
     *            id of layer
     * @return if layer is supported.
     */
    public synchronized boolean isLayerSupported(String tesseraLayerId) {
        return layersSettings.containsKey(tesseraLayerId);
    }

    /**
     * Register layer settings.
     * 
     * @param layerSettings
     *            layer settings
     */
    public synchronized void addLayerSettings(TesseraLayerSettings layerSettings) {
        // A later registration with the same id overwrites the earlier one.
        layersSettings.put(layerSettings.getId(), layerSettings);
    }

    /**
     * Get layer related to tesseraLayerId
     * 
     * @param tesseraLayerId
     *            layer id
     * @return tessera layer settings
     */
    public synchronized TesseraLayerSettings getLayerSettings(String tesseraLayerId) {
        return layersSettings.get(tesseraLayerId);
    }

    /**
     * Retrieve the sequence of the raster layers in the order they were registered.
     * 
     * @return {@link Set} with the raster layers IDs in registration order.
     */
    public synchronized Set<String> getRasterLayerIDsSequece() {
        // Returns a copy, so callers can iterate it without holding this lock and changes to it
        // never reach the map.
        return new LinkedHashSet<String>(layersSettings.keySet());
    }

    public synchronized void clearTesseraLayerSettingCollection() {
        layersSettings.clear();
    }
}
