/*
 * Declutterable collection of buoys tagged BUOY; the decluttering flag is passed unchanged to the
 * base class, whose getData list holds the buoys.
 */
package com.belronor.android.framework.wxdata.geodata.items.buoys;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;

import java.util.Collections;

public class BuoyCollection extends DeclutterableGeoDataCollection<Buoy> {

    public BuoyCollection(boolean isDeclutteringEnabled) {
        super(isDeclutteringEnabled);
    }

    @Override
    public void sort() {
        // Sorts the list getData returns in place, using Buoy's own compareTo.
        Collections.sort(this.getData());
    }

    @Override
    protected GeoDataType getGeDataType() {
        return GeoDataType.BUOY;
    }

}
