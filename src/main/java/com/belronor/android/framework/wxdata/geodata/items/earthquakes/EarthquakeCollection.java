/*
 * Declutterable collection of earthquakes tagged EARTHQUAKE; the decluttering flag is passed
 * unchanged to the base class, whose getData list holds the earthquakes.
 */
package com.belronor.android.framework.wxdata.geodata.items.earthquakes;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;

import java.util.Collections;

public class EarthquakeCollection extends DeclutterableGeoDataCollection<Earthquake> {

    public EarthquakeCollection(boolean isDeclutteringEnabled) {
        super(isDeclutteringEnabled);
    }

    @Override
    public void sort() {
        // Sorts the list getData returns in place, using Earthquake's own compareTo.
        Collections.sort(this.getData());
    }

    @Override
    protected GeoDataType getGeDataType() {
        return GeoDataType.EARTHQUAKE;
    }
}
