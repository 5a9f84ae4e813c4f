/*
 * A point outline of a storm's forecast cone that adds only a fixed fill colour to the inherited
 * point list.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import com.belronor.android.framework.wxdata.geodata.items.GeoPointHolder;

/**
 * The outline of the area a storm's centre is forecast to cross, filled in a see-through white.
 */
public class HurricaneForecastCone extends GeoPointHolder {

    /**
     * An alpha of 0x50 is 80 of 255, about a third opaque.
     */
    private static final int CONE_COLOR = 0x50FFFFFF;

    public HurricaneForecastCone() {
    }

    /**
     * The fill colour (ARGB).
     */
    public int getColor() {
        return CONE_COLOR;
    }
}
