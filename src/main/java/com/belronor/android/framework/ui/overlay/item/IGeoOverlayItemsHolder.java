/*
 * Holds overlay items for geo objects and gives their count and the items to show at a given zoom
 * level.
 */
package com.belronor.android.framework.ui.overlay.item;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

import java.util.List;

public interface IGeoOverlayItemsHolder<T extends GeoObject> {

    int size();

    boolean isEmpty();

    List<GeoObjectOverlayItem<T>> getGeoOverlayItemsForZoomLevel(
            int zoomLevel);
}
