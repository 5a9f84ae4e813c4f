/*
 * Plain stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on, which cannot be had.
 * Written for this project; holds only what the project's files use.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and screen pixels of a MapView.
 */
public interface Projection {

    /**
     * Fills out (or a new Point when out is null) with the screen pixel of the point and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    /**
     * Returns the map point under the screen pixel.
     */
    GeoPoint fromPixels(int x, int y);
}
