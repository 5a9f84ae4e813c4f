/*
 * Base for overlays that WSIMapView drives directly, with its own draw, tap and change hooks used
 * in place of ItemizedOverlay's handling. Subclasses supply the zoom reaction and the zoom, size
 * and scale callbacks. They may also supply items through size and createItem. Redraws go through
 * the owning map, which is held from construction.
 */
package com.belronor.android.framework.ui.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.utils.MapRect;

/**
 * An overlay that WSIMapView manages: it is drawn with the visible corners of the map, told about zoom,
 * size and scale changes, and tapped with a "fat finger" box instead of a single point.
 * It has no items unless a subclass gives them through size() and createItem(int).
 */
public abstract class ManagableOverlay extends ItemizedOverlay<OverlayItem> {

    protected WSIMapView map;

    public ManagableOverlay(WSIMapView map) {
        super(null);
        this.map = map;
    }

    /**
     * Draws the overlay's items. The matrix is null unless the map is being scaled; the corners are the
     * top left and bottom right of the visible map, or null when unknown (then everything is drawn).
     */
    public void draw(Canvas canvas, MapView mapView, Matrix matrix, GeoPoint topLeft,
            GeoPoint bottomRight) {
        // This base draws only the non-shadow pass of the ItemizedOverlay items, whatever matrix
        // and corners it is given.
        super.draw(canvas, mapView, false);
    }

    public abstract ZoomReaction getActionOnZoom();

    public abstract void onZoomLevelChanged(MapView mapView);

    public abstract void onSizeChanged();

    public abstract void onMapScale();

    /**
     * Taps the first item whose point lies in the tap box; true when the item took the tap.
     */
    public boolean onTap(MapRect tapBox, MapView mapView) {
        // Items are tried in index order, and one whose onTap(i) returns false does not stop the
        // search. With size() at 0, nothing is tried and the result is false.
        for (int i = 0; i < size(); i++) {
            OverlayItem item = getItem(i);
            // Null items are skipped before their point is read.
            if (item != null && tapBox.contains(item.getPoint()) && onTap(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    protected OverlayItem createItem(int index) {
        return null;
    }

    /**
     * Called when the map is done with this overlay. Holds nothing of its own to release.
     */
    public void onDestroy() {
    }

    /**
     * Redraws the map.
     */
    protected void invalidate() {
        // postInvalidate only queues the redraw, so this may be called from a thread other than
        // the UI thread.
        map.postInvalidate();
    }

    /**
     * Redraws the map after the delay.
     */
    protected void invalidate(long delayMillis) {
        map.postInvalidateDelayed(delayMillis);
    }

    /**
     * Draws the drawable with its bounds moved to x, y.
     */
    public static void drawAt(Canvas canvas, Drawable drawable, int x, int y) {
        // The shadow flag is false, so the drawable is drawn as itself and not as a shadow.
        drawAt(canvas, drawable, x, y, false);
    }
}
