package com.belronor.android.framework.ui.overlay.item.hurricane;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;

public interface IHurricaneItemsFactory extends IGeoOverlayItemsFactory<Hurricane> {

    /** @return a display name for hurricane positions */
    String getHurricanePositionDisplayName();

    /** @return a new Hurricane position object on a map */
    HurricanePositionItem newHurricanePositionOverlayItem(HurricanePosition position);

    /**
     * Narrows the return type so callers get a HurricaneItem without a cast.
     */
    HurricaneItem newGeoObjectOverlayItem(Hurricane hurricane);

}
