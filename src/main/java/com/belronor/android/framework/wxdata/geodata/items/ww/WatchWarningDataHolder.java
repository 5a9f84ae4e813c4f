/*
 * Wraps the boxes of one watch/warning category for the map overlay. The constructor copies the
 * collection's boxes and its category id. getGeoOverlayItemsHolder hands this holder to a
 * WatchWarningAreasHolder. Equality compares both the box list and the category id.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.IGeoDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the overlay the watch/warning boxes of one category. Not decluttered: every box shows at
 * every zoom level.
 */
class WatchWarningDataHolder implements IGeoDataHolder<WatchWarningBox> {
    final List<WatchWarningBox> boxes;
    final String categoryFeatureId;

    WatchWarningDataHolder(WatchWarningBoxCollection collection) {
        // A new ArrayList of the boxes, so adding to or removing from the collection's list
        // afterwards does not change this holder; the box objects themselves are shared.
        boxes = new ArrayList<WatchWarningBox>(collection.getData());
        categoryFeatureId = collection.getCategoryFeatureId();
    }

    /**
     * The factory must build WatchWarningArea items.
     */
    @Override
    public IGeoOverlayItemsHolder<WatchWarningBox> getGeoOverlayItemsHolder(
            IGeoOverlayItemsFactory<? extends GeoObject> geoOverlayItemsFactory) {
        // Unchecked cast: nothing here checks the factory's type, so the caller must pass a
        // factory for WatchWarningBox.
        @SuppressWarnings("unchecked")
        IGeoOverlayItemsFactory<WatchWarningBox> itemsFactory = (IGeoOverlayItemsFactory<WatchWarningBox>) geoOverlayItemsFactory;
        return new WatchWarningAreasHolder(this, itemsFactory);
    }

    @Override
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    @Override
    public int hashCode() {
        // Mixes the element-by-element list hash with the id hash; a null id counts as 0, which
        // matches equals treating two null ids as equal.
        return 31 * boxes.hashCode() + (categoryFeatureId == null ? 0 : categoryFeatureId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain holder.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WatchWarningDataHolder other = (WatchWarningDataHolder) obj;
        return boxes.equals(other.boxes) && (categoryFeatureId == null ? other.categoryFeatureId == null
                : categoryFeatureId.equals(other.categoryFeatureId));
    }
}
