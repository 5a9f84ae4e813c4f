package com.belronor.android.framework.ui.overlay.item.hurricane;

import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;

import java.util.List;

public interface IHurricaneItemsHolder extends IGeoOverlayItemsHolder<Hurricane> {

    /**
     * Deprecated in this interface. The hurricane items come from getHurricaneItems and
     * getHurricanePositionOverlayItems instead.
     */
    @Override
    @Deprecated
    List<GeoObjectOverlayItem<Hurricane>> getGeoOverlayItemsForZoomLevel(int zoomLevel);

    List<HurricanePositionItem> getHurricanePositionOverlayItems();

    int hurricanePositionItemsCollectionSize();

    /**
     * Returns a list of hurricane items.
     * 
     * @return list of items including all hurricane geo data
     */
    List<HurricaneItem> getHurricaneItems();

}
