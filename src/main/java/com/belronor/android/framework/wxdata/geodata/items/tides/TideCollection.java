/*
 * Declutterable collection of tides tagged TIDE; the decluttering flag is passed unchanged to the
 * base class.
 */
package com.belronor.android.framework.wxdata.geodata.items.tides;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;

import java.util.Collections;

public class TideCollection extends DeclutterableGeoDataCollection<Tide> {

    public TideCollection(boolean isDeclutteringEnabled) {
        super(isDeclutteringEnabled);
    }

    @Override
    public void sort() {
        // Tide.compareTo treats all non-null tides as equal and Collections.sort is stable, so
        // this keeps the current order.
        Collections.sort(this.getData());
    }

    @Override
    protected GeoDataType getGeDataType() {
        return GeoDataType.TIDE;
    }

}
