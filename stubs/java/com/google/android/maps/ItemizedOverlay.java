/*
 * Plain stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on, which cannot be had.
 * Written for this project; holds only what the project's files use.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of OverlayItems. The subclass tells size() and createItem(int) and calls populate() when
 * its items change. Markers are drawn with their bounds moved to the item's pixel; a tap inside a
 * marker's bounds goes to onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private final Point point = new Point();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads size() items through createItem(int) into the overlay.
     */
    protected final void populate() {
        items.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // No marker shadow is drawn here, while the Maps add-on draws each marker's shadow in the
        // shadow pass.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        // Items are drawn from the last index down, so item 0 ends up on top. The add-on orders
        // drawing by latitude instead.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = getMarker(item);
            if (item != null && item.getPoint() != null && marker != null) {
                projection.toPixels(item.getPoint(), point);
                drawAt(canvas, marker, point.x, point.y, false);
            }
        }
    }

    /**
     * Taps the first item whose marker bounds, placed at the item's pixel, hold the tapped pixel.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Drawable marker = getMarker(item);
            if (item != null && item.getPoint() != null && marker != null) {
                projection.toPixels(item.getPoint(), point);
                Rect bounds = marker.getBounds();
                if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
                    return onTap(i);
                }
            }
        }
        return false;
    }

    /**
     * Called when the item at index is tapped; true means handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable getMarker(Item item) {
        if (item == null) {
            return null;
        }
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
