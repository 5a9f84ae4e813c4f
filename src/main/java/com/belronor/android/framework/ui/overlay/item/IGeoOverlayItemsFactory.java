/*
 * Creates overlay items from geo objects of one type and names that kind of data for display.
 */
package com.belronor.android.framework.ui.overlay.item;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

public interface IGeoOverlayItemsFactory<T extends GeoObject> {
    GeoObjectOverlayItem<T> newGeoObjectOverlayItem(final T data);
    String getGeoDataDisplayName();
}
