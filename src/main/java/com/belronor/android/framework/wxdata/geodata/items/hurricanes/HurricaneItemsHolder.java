/*
 * Turns the hurricanes of a HurricaneDataHolder into map overlay items in one pass at
 * construction. Each hurricane yields one HurricaneItem, and each of its positions yields one
 * HurricanePositionItem; the positions from every hurricane are gathered into a single flat list.
 * Both lists are built once and the getters return them directly. isEmpty and size count
 * hurricanes only, while hurricanePositionItemsCollectionSize counts positions. The zoom-level
 * query returns an empty list, so hurricane items are reached through the two dedicated getters
 * instead.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricaneItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.HurricanePositionItem;
import com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsFactory;
import com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsHolder;

import java.util.ArrayList;
import java.util.List;

class HurricaneItemsHolder implements IHurricaneItemsHolder {
    private final static String TAG = HurricaneItemsHolder.class.getSimpleName();

    List<HurricaneItem> hurricaneItems;
    List<HurricanePositionItem> hurricanePositionItems;

    HurricaneItemsHolder(HurricaneDataHolder hurricaneDataHolder,
            IGeoOverlayItemsFactory<Hurricane> hurricaneItemsFactory) {
        hurricaneItems = new ArrayList<HurricaneItem>();
        hurricanePositionItems = new ArrayList<HurricanePositionItem>();
        // This cast is where a factory of the wrong kind fails, with ClassCastException, before
        // any item is built.
        IHurricaneItemsFactory hif = (IHurricaneItemsFactory) hurricaneItemsFactory;
        // Example: two hurricanes with three and four positions give two hurricane items and seven
        // position items, in hurricane order and then in position order within each hurricane.
        for (Hurricane hurricane : hurricaneDataHolder.hurricanes) {
            hurricaneItems.add(hif.newGeoObjectOverlayItem(hurricane));
            for (HurricanePosition hurricanePosition : hurricane.getPositions()) {
                hurricanePositionItems.add(hif.newHurricanePositionOverlayItem(hurricanePosition));
            }
        }
        // Logs both counts under the factory's display names only when ConfigInfo.DEBUG is set.
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "HurricaneItemsHolder :: " + hif.getGeoDataDisplayName() + " = " + hurricaneItems.size());
            Log.d(TAG, "HurricaneItemsHolder :: " + hif.getHurricanePositionDisplayName() + " = "
                    + hurricanePositionItems.size());
        }

    }

    /**
     * @see com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // A holder still counts as non-empty when it holds at least one hurricane, even if none of
        // its hurricanes has a position.
        return hurricaneItems.isEmpty();
    }

    /**
     * @see com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder#size()
     */
    @Override
    public int size() {
        return hurricaneItems.size();
    }

    @Override
    public List<HurricanePositionItem> getHurricanePositionOverlayItems() {
        return hurricanePositionItems;
    }

    @Override
    public List<HurricaneItem> getHurricaneItems() {
        return hurricaneItems;
    }

    /**
     * @param currentZoomLevel
     * @see com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder#getGeoOverlayItemsForZoomLevel(int)
     */
    @Override
    public List<GeoObjectOverlayItem<Hurricane>> getGeoOverlayItemsForZoomLevel(int currentZoomLevel) {
        // Returns a new empty list on each call, whatever the zoom level, so callers may change it
        // without touching this holder's items.
        return new ArrayList<GeoObjectOverlayItem<Hurricane>>();
    }

    /**
     * @see com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsHolder#hurricanePositionItemsCollectionSize()
     */
    @Override
    public int hurricanePositionItemsCollectionSize() {
        return hurricanePositionItems.size();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hash and equality compare both item lists element by element in order, so two holders
        // match only when their items match in the same order under the item types' own equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hurricaneItems == null) ? 0 : hurricaneItems.hashCode());
        result = prime * result + ((hurricanePositionItems == null) ? 0 : hurricanePositionItems.hashCode());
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
        HurricaneItemsHolder other = (HurricaneItemsHolder) obj;
        if (hurricaneItems == null) {
            if (other.hurricaneItems != null) return false;
        } else if (!hurricaneItems.equals(other.hurricaneItems)) return false;
        if (hurricanePositionItems == null) {
            if (other.hurricanePositionItems != null) return false;
        } else if (!hurricanePositionItems.equals(other.hurricanePositionItems)) return false;
        return true;
    }

}
