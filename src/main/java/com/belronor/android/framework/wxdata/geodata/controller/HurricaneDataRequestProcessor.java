/*
 * Supplies the hurricane-specific parts of a geo data request to the shared
 * GeoDataRequestProcessor machinery: the fixed HURRICANE type and a fresh HurricaneDataParser for
 * each response.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.parsers.HurricaneDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

/**
 * Requests hurricanes; the response is read by a HurricaneDataParser.
 */
public class HurricaneDataRequestProcessor extends GeoDataRequestProcessor {
    /**
     * The type argument is handed to the superclass unchanged. getGeoDataType below always answers
     * HURRICANE, whatever type was passed in here.
     */
    public HurricaneDataRequestProcessor(GeoDataType geoDataType,
            OverlayDataHolder overlayDataHolder) {
        super(geoDataType, overlayDataHolder);
    }

    @Override
    public GeoDataType getGeoDataType() {
        return GeoDataType.HURRICANE;
    }

    /**
     * Each call builds a new parser; hurricanes are not decluttered.
     */
    @Override
    protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
        // Unlike the earthquake and storm cell processors, this one never reads
        // isDeclutteringEnabled.
        return new HurricaneDataParser();
    }
}
