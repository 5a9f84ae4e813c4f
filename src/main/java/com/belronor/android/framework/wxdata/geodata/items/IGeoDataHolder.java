/*
 * Contract for geo data grouped by zoom level that can report whether it is empty and build an
 * overlay items holder from a factory.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;

public interface IGeoDataHolder<T extends GeoObject & Comparable<T>> {
        IGeoOverlayItemsHolder<T> getGeoOverlayItemsHolder(IGeoOverlayItemsFactory<? extends GeoObject> geoOverlayItemsFactory);
        boolean isEmpty();
}
