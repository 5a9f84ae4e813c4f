/*
 * Maps the layer-type text found in Tessera JSON to an enum value.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings;

/**
 * The kind of a Tessera layer ("_" in the settings and capability JSON): raster tiles, geo
 * features, or geo features cut into tiles.
 */
public enum TesseraLayerType {
    TILE("tile"),
    GEO("geo"),
    GEOTILE("geotile"),
    UNKNOWN("");

    private final String value;

    private TesseraLayerType(String value) {
        this.value = value;
    }

    /**
     * Case is ignored; null or any other text gives UNKNOWN.
     */
    public static TesseraLayerType getTesseraLayerType(String value) {
        if (value != null) {
            for (TesseraLayerType type : values()) {
                // UNKNOWN is skipped, so empty or blank text cannot match its empty value. The
                // input is trimmed, so " GeoTile " gives GEOTILE.
                if (type != UNKNOWN && type.value.equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
