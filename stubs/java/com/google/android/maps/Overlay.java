/*
 * Plain stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on, which cannot be had.
 * Written for this project; holds only what the project's files use.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * Something drawn over a MapView that may take touches and taps. Does nothing by default.
 */
public abstract class Overlay {

    public Overlay() {
    }

    /**
     * Called twice per map draw, first with shadow true, then with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called when the map is tapped at p; true means the tap was handled.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /**
     * Gets each touch event before the map; true means it was consumed.
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /**
     * Draws the drawable with its bounds moved to x, y. The shadow pass draws nothing here.
     */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        // In the Maps add-on, drawAt with shadow true draws the drawable's shadow instead of
        // skipping it.
        if (shadow || drawable == null) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
