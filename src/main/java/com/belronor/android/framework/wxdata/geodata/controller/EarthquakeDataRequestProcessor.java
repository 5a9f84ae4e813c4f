/*
 * Supplies the earthquake-specific parts of a geo data request to the shared
 * GeoDataRequestProcessor machinery: the fixed data type and a fresh EarthquakeDataParser for each
 * response.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.parsers.EarthquakeDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

/**
 * Requests earthquakes; the response is read by a EarthquakeDataParser.
 */
public class EarthquakeDataRequestProcessor extends GeoDataRequestProcessor {
    /**
     * The type argument is handed to the superclass unchanged. getGeoDataType below always answers
     * EARTHQUAKE, whatever type was passed in here.
     */
    public EarthquakeDataRequestProcessor(GeoDataType geoDataType,
            OverlayDataHolder overlayDataHolder) {
        super(geoDataType, overlayDataHolder);
    }

    @Override
    public GeoDataType getGeoDataType() {
        return GeoDataType.EARTHQUAKE;
    }

    /**
     * Each call builds a new parser carrying the decluttering flag's current value.
     */
    @Override
    protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
        // isDeclutteringEnabled is the inherited flag and is read at this moment, so a later
        // change affects only parsers created afterwards.
        return new EarthquakeDataParser(isDeclutteringEnabled);
    }
}
