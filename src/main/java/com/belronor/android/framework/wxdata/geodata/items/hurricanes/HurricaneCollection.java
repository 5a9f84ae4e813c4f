/*
 * Collection of hurricanes without decluttering; each notify wraps the collection in a fresh
 * HurricaneDataHolder, which keeps the collection's data list, and reports it to the listener
 * under HURRICANE.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;

public class HurricaneCollection extends GeoDataCollection<Hurricane> {

    @Override
    public void notifyGeoDataUpdated(GeoDataUpdateListener listener) {
        listener.onGeoDataUpdated(GeoDataType.HURRICANE, new HurricaneDataHolder(this));
    }

}
