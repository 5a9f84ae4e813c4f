/*
 * Reports each step of polling one geo data type: the start, new data, a failure, or the type
 * being switched off. Calls arrive on the polling thread, so an implementation that changes views
 * has to post that work to the main thread.
 */
package com.belronor.android.framework.wxdata.controller.helpers;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.IGeoDataHolder;

/**
 * Receives the geo data of each overlay type as it is polled. Called on the polling thread.
 */
public interface GeoDataUpdateListener {

    /**
     * A request for the type's data is about to start.
     */
    void onPreGeoDataUpdate(GeoDataType geoDataType);

    /**
     * New data of the type; a null holder means there is none to show.
     */
    void onGeoDataUpdated(GeoDataType geoDataType, IGeoDataHolder<? extends GeoObject> geoDataHolder);

    void onGeoDataUpdateFailed(GeoDataType geoDataType);

    void onGeoDataTypeDisabled(GeoDataType geoDataType);
}
