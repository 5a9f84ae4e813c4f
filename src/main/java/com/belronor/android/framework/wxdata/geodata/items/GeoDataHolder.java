/*
 * Snapshot of a collection's geo objects grouped by zoom level, built from a
 * DeclutterableGeoDataCollection and turned into overlay items by getGeoOverlayItemsHolder. With
 * decluttering on, it keeps the declutter's per-zoom-level lists. Otherwise it keeps one list
 * holding all data at index 0, which GeoOverlayItemsHolder relies on. Equality and hash code cover
 * both the lists and the flag, so two holders built from equal data compare equal.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;

import java.util.ArrayList;
import java.util.List;

class GeoDataHolder<T extends GeoObject & Comparable<T>> implements IGeoDataHolder<T> {
    List<List<T>> geoDataByZoomLevels;
    boolean isDeclutteringEnabled;

    GeoDataHolder( DeclutterableGeoDataCollection<T> declutterableGeoDataCollection ){
      isDeclutteringEnabled = declutterableGeoDataCollection.isDeclutteringEanbled();

      if( isDeclutteringEnabled ){
          // This needs prepareDeclutter to have run first; otherwise declutter is null here.
          geoDataByZoomLevels = declutterableGeoDataCollection.declutter.getGeoObjectsForAllZoomLevels();
      } else {
          geoDataByZoomLevels = new ArrayList<>();
          geoDataByZoomLevels.add( declutterableGeoDataCollection.getData() );
      }
    }

    @Override
    public IGeoOverlayItemsHolder<T> getGeoOverlayItemsHolder(IGeoOverlayItemsFactory<? extends GeoObject> geoOverlayItemsFactory) {
        // The cast is unchecked, so a factory for a different element type is not rejected at this
        // point.
        IGeoOverlayItemsFactory<T> itemsFactory = (IGeoOverlayItemsFactory<T>)geoOverlayItemsFactory;
        return new GeoOverlayItemsHolder<T>( this, itemsFactory );
    }

    @Override
    public boolean isEmpty() {
        // The holder counts as empty only when every zoom level list is empty; with no lists at
        // all it returns true.
        for ( List<T> dataForZoomLevel : geoDataByZoomLevels ) {
            if( !dataForZoomLevel.isEmpty() ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geoDataByZoomLevels == null) ? 0 : geoDataByZoomLevels.hashCode());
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
        GeoDataHolder<?> other = (GeoDataHolder<?>) obj;
        if (geoDataByZoomLevels == null) {
            if (other.geoDataByZoomLevels != null) {
                return false;
            }
        } else if (!geoDataByZoomLevels.equals(other.geoDataByZoomLevels)) {
            return false;
        }
        if (isDeclutteringEnabled != other.isDeclutteringEnabled) {
            return false;
        }
        return true;
    }
}
