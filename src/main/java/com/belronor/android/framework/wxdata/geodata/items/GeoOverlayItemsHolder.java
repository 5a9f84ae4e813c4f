/*
 * Converts a GeoDataHolder's per-zoom-level geo objects into overlay items made by a factory, and
 * returns the list for a requested zoom level. With decluttering on, it builds one list per zoom
 * level, and a geo object that appears on several levels gets a single shared item. Otherwise it
 * builds one list at index 0 and returns it for every zoom level. Debug builds log the item
 * counts.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GeoOverlayItemsHolder<T extends GeoObject & Comparable<T>> implements IGeoOverlayItemsHolder<T> {
    private static final String TAG = GeoOverlayItemsHolder.class.getSimpleName();
    boolean isDeclutteringEnabled;
    List<List<GeoObjectOverlayItem<T>>> geoOverlayItemsByZoomLevels;

    GeoOverlayItemsHolder( GeoDataHolder<T> geoDataHolder,  IGeoOverlayItemsFactory<T> goeOverlayItemsFactory ){

        isDeclutteringEnabled = geoDataHolder.isDeclutteringEnabled;
        geoOverlayItemsByZoomLevels = new ArrayList<>();
        if( isDeclutteringEnabled ) {
            // The map is keyed by the geo object itself, so sharing depends on T's equals and
            // hashCode. The same item instance then appears on every level that holds the object.
            Map<T,GeoObjectOverlayItem<T>> uniqueGeoOverlayItems = new HashMap<>();
            for ( int zl = 0; zl<geoDataHolder.geoDataByZoomLevels.size(); zl++){
                List<T> zoomLevelGeoObjects = geoDataHolder.geoDataByZoomLevels.get(zl);
                List<GeoObjectOverlayItem<T>> zoomLevelGeoOverlayItems = new ArrayList<>();
                // Levels are visited in order, so adding at index zl appends and keeps each list
                // position equal to its zoom level.
                geoOverlayItemsByZoomLevels.add( zl, zoomLevelGeoOverlayItems );
                for (T geoObject : zoomLevelGeoObjects) {
                    GeoObjectOverlayItem<T> geoOverlayItem = uniqueGeoOverlayItems.get(geoObject);
                    // A miss means the object was not on any earlier level, so the factory is
                    // called once per distinct object.
                    if (geoOverlayItem == null) {
                        geoOverlayItem = goeOverlayItemsFactory.newGeoObjectOverlayItem(geoObject);
                        uniqueGeoOverlayItems.put(geoObject, geoOverlayItem);
                    }
                    zoomLevelGeoOverlayItems.add( geoOverlayItem );
                }
            }

            if( ConfigInfo.DEBUG ) {
                String geoDataDisplayName = goeOverlayItemsFactory.getGeoDataDisplayName();
                // Each level's count is logged first, then the number of distinct items across all
                // levels.
                for (int i = 0; i < geoOverlayItemsByZoomLevels.size(); i++) {
                    Log.d(TAG, "GeoOverlayItemsHolder :: " + geoDataDisplayName + " on " + i + " zoom level " + geoOverlayItemsByZoomLevels.get(i).size());
                }
                Log.d( TAG, "GeoOverlayItemsHolder :: "+  geoDataDisplayName + " = "
                        + uniqueGeoOverlayItems.size());
            }
        } else {
            // When decluttering is off, GeoDataHolder puts all the data at index 0.
            List<T> allGeoObjects = geoDataHolder.geoDataByZoomLevels.get(0);
            List<GeoObjectOverlayItem<T>> allGeoOverlayItems = new ArrayList<>(allGeoObjects.size());
            geoOverlayItemsByZoomLevels.add( allGeoOverlayItems );
            for (T geoObject: allGeoObjects) {
                allGeoOverlayItems.add(goeOverlayItemsFactory.newGeoObjectOverlayItem(geoObject));
            }

            if( ConfigInfo.DEBUG ) {
                Log.d( TAG, "GeoOverlayItemsHolder :: "+  goeOverlayItemsFactory.getGeoDataDisplayName() + " = "
                        + geoOverlayItemsByZoomLevels.get(0).size());
            }
        }
    }

    @Override
    public List<GeoObjectOverlayItem<T>> getGeoOverlayItemsForZoomLevel(int zoomLevel) {
        // With decluttering on, zoomLevel must be a valid index into the built lists, or get
        // throws IndexOutOfBoundsException; otherwise the argument is ignored.
        return isDeclutteringEnabled ? geoOverlayItemsByZoomLevels.get(zoomLevel) : geoOverlayItemsByZoomLevels.get(0);
    }

    @Override
    public boolean isEmpty() {
        for ( List<GeoObjectOverlayItem<T>> itemsForZoomLevel : geoOverlayItemsByZoomLevels  ) {
            if( !itemsForZoomLevel.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        // Only the last zoom level's list is counted, which is the single list when decluttering
        // is off; with no lists at all, get(-1) throws.
        return geoOverlayItemsByZoomLevels.get( geoOverlayItemsByZoomLevels.size() - 1 ).size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geoOverlayItemsByZoomLevels == null) ? 0 : geoOverlayItemsByZoomLevels.hashCode());
        result = prime * result + (isDeclutteringEnabled ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GeoOverlayItemsHolder<?> other = (GeoOverlayItemsHolder<?>) obj;
        if (geoOverlayItemsByZoomLevels == null) {
            if (other.geoOverlayItemsByZoomLevels != null) {
                return false;
            }
        } else if (!geoOverlayItemsByZoomLevels.equals(other.geoOverlayItemsByZoomLevels)) {
            return false;
        }
        if (isDeclutteringEnabled != other.isDeclutteringEnabled) {
            return false;
        }
        return true;
    }
}
