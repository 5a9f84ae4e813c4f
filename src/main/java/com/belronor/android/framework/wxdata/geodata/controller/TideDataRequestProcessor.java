/*
 * Plugs tide data into the inherited request processing by fixing the reported data type and
 * supplying the parser that the base class uses on responses.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.TideDataParser;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

public class TideDataRequestProcessor extends GeoDataRequestProcessor {
    public TideDataRequestProcessor(GeoDataType geoDataType,
                                    OverlayDataHolder overlayDataHolder) {
        super(geoDataType, overlayDataHolder);
    }

    @Override
    public GeoDataType getGeoDataType() {
        // Returns TIDE whatever type was passed to the constructor.
        return GeoDataType.TIDE;
    }

    @Override
    protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
        // Builds a new parser on each call, using the inherited decluttering flag as it stands at
        // that moment.
        return new TideDataParser(isDeclutteringEnabled);
    }
}
