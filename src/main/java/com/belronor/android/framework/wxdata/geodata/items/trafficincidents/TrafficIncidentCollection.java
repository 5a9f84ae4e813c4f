/*
 * A declutterable collection of traffic incidents that sorts them newest first and reports them
 * under the traffic incident type.
 */
package com.belronor.android.framework.wxdata.geodata.items.trafficincidents;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;

import java.util.Collections;

/**
 * Collection of traffic incidents whose declutter behaviour is chosen once, at construction.
 */
public class TrafficIncidentCollection extends DeclutterableGeoDataCollection<TrafficIncident> {

    public TrafficIncidentCollection(boolean isDeclutteringEnabled) {
        super(isDeclutteringEnabled);
    }

    @Override
    public void sort() {
        // Sorts the live list in place with TrafficIncident.compareTo, so the latest reported
        // incidents come first.
        Collections.sort(this.getData());
    }

    @Override
    protected GeoDataType getGeDataType() {
        return GeoDataType.TRAFFIC_INCIDENT;
    }
}
