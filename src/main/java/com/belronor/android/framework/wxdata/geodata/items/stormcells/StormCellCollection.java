package com.belronor.android.framework.wxdata.geodata.items.stormcells;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;

import java.util.Collections;

public class StormCellCollection extends DeclutterableGeoDataCollection<StormCell> {

    /**
     * Collection of storm cells whose declutter behaviour is chosen once, at construction.
     */
    public StormCellCollection(boolean isDeclutteringEnabled) {
        super(isDeclutteringEnabled);
    }

    @Override
    public void sort() {
        // Sorts the backing list in place by each storm cell's natural ordering.
        Collections.sort(this.getData());
    }

    @Override
    protected GeoDataType getGeDataType() {
        return GeoDataType.STORM_CELL;
    }

}
