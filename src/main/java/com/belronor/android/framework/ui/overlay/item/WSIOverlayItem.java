/*
 * Wraps a map point in a Google Maps OverlayItem, passing null for title and snippet so subclasses
 * supply only the point.
 */
package com.belronor.android.framework.ui.overlay.item;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Base of the app's overlay items: a point (which may be null) with a marker, and no title or snippet.
 */
public class WSIOverlayItem extends OverlayItem {

    public WSIOverlayItem(GeoPoint point) {
        super(point, null, null);
    }
}
