/*
 * Turns every box of a data holder into an overlay area through the given factory and keeps each
 * area both as an area and as an overlay item. It also computes, at construction, one rectangle
 * around all box bounds; nothing changes afterwards.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsFactory;
import com.belronor.android.framework.ui.overlay.item.warning.IWatchWarningAreasHolder;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;

import java.util.ArrayList;
import java.util.List;

/**
 * The areas of the watch/warning boxes, in the boxes' order, and the box around all of them.
 */
class WatchWarningAreasHolder implements IWatchWarningAreasHolder {
    private final List<WatchWarningArea> areas;
    private final List<GeoObjectOverlayItem<WatchWarningBox>> items;
    private final MapRect actualBoundingBox;

    WatchWarningAreasHolder(WatchWarningDataHolder dataHolder, IGeoOverlayItemsFactory<WatchWarningBox> itemsFactory) {
        areas = new ArrayList<WatchWarningArea>(dataHolder.boxes.size());
        items = new ArrayList<GeoObjectOverlayItem<WatchWarningBox>>(dataHolder.boxes.size());
        MapRect bounds = null;
        for (WatchWarningBox box : dataHolder.boxes) {
            // The factory must return a WatchWarningArea, or this cast throws ClassCastException.
            WatchWarningArea area = (WatchWarningArea) itemsFactory.newGeoObjectOverlayItem(box);
            areas.add(area);
            items.add(area);
            GeoPolygonArea polygon = box.getPolygon();
            // A box with no polygon or no bounds still gets an area, but it does not widen the
            // rectangle.
            MapRect boxBounds = polygon == null ? null : polygon.getBounds();
            if (boxBounds != null) {
                if (bounds == null) {
                    // A new rect copies the first bounds, so later set calls widen this one and
                    // never change the polygon's own bounds.
                    bounds = new MapRect();
                    bounds.set(boxBounds.left, boxBounds.top, boxBounds.right, boxBounds.bottom);
                } else {
                    // For the union, left and bottom take the smaller value and top and right the
                    // larger: bounds (10, 50, 20, 40) and (15, 55, 30, 45) give (10, 55, 30, 40).
                    bounds.set(Math.min(bounds.left, boxBounds.left), Math.max(bounds.top, boxBounds.top),
                            Math.max(bounds.right, boxBounds.right), Math.min(bounds.bottom, boxBounds.bottom));
                }
            }
        }
        // Stays null when there are no boxes or none of them has bounds.
        actualBoundingBox = bounds;
    }

    @Override
    public MapRect getActualBoundingBox() {
        return actualBoundingBox;
    }

    @Override
    public List<WatchWarningArea> getWarchWarningAreas() {
        return areas;
    }

    @Override
    public List<GeoObjectOverlayItem<WatchWarningBox>> getGeoOverlayItemsForZoomLevel(int zoomLevel) {
        // zoomLevel is not used; every level gets the same list.
        return items;
    }

    @Override
    public int size() {
        return areas.size();
    }

    @Override
    public boolean isEmpty() {
        return areas.isEmpty();
    }
}
