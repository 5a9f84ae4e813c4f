/*
 * Supplies the storm-cell-specific parts of a geo data request to the shared
 * GeoDataRequestProcessor machinery: the fixed STORM_CELL type and a fresh StormCellDataParser for
 * each response.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.parsers.StormCellDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

/**
 * Requests storm cells; the response is read by a StormCellDataParser.
 */
public class StormCellDataRequestProcessor extends GeoDataRequestProcessor {
    /**
     * The type argument is handed to the superclass unchanged. getGeoDataType below always answers
     * STORM_CELL, whatever type was passed in here.
     */
    public StormCellDataRequestProcessor(GeoDataType geoDataType,
            OverlayDataHolder overlayDataHolder) {
        super(geoDataType, overlayDataHolder);
    }

    @Override
    public GeoDataType getGeoDataType() {
        return GeoDataType.STORM_CELL;
    }

    /**
     * Each call builds a new parser carrying the decluttering flag's current value.
     */
    @Override
    protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
        // isDeclutteringEnabled is the inherited flag and is read at this moment, so a later
        // change affects only parsers created afterwards.
        return new StormCellDataParser(isDeclutteringEnabled);
    }
}
