/*
 * Wraps a hurricane collection's data list so a listener can turn it into overlay items. The
 * holder keeps whatever list getData returns and falls back to an empty list for a null
 * collection. It hands itself to a new HurricaneItemsHolder, which reads that list directly
 * through the package-visible field. Equality and hash follow the list's contents.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.IGeoDataHolder;

import java.util.ArrayList;
import java.util.List;

class HurricaneDataHolder implements IGeoDataHolder<Hurricane> {
    List<Hurricane> hurricanes;

    HurricaneDataHolder(HurricaneCollection hurricanesCollection) {
        // A null collection yields an empty list, so isEmpty and the items holder never
        // dereference null here.
        if (hurricanesCollection != null) {
            hurricanes = hurricanesCollection.getData();
        } else {
            hurricanes = new ArrayList<Hurricane>();
        }
    }

    @Override
    public IGeoOverlayItemsHolder<Hurricane> getGeoOverlayItemsHolder(
            IGeoOverlayItemsFactory<? extends GeoObject> overlayItemsFactory) {
        // Because of erasure this unchecked cast cannot fail; the factory must really be an
        // IHurricaneItemsFactory, or HurricaneItemsHolder's own cast throws ClassCastException.
        @SuppressWarnings("unchecked")
        IGeoOverlayItemsFactory<Hurricane> hurricaneItemsFactory = (IGeoOverlayItemsFactory<Hurricane>) overlayItemsFactory;
        return new HurricaneItemsHolder(this, hurricaneItemsFactory);
    }

    @Override
    public boolean isEmpty() {
        return hurricanes.isEmpty();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hurricanes == null) ? 0 : hurricanes.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HurricaneDataHolder other = (HurricaneDataHolder) obj;
        if (hurricanes == null) {
            if (other.hurricanes != null) return false;
        } else if (!hurricanes.equals(other.hurricanes)) return false;
        return true;
    }

}
