/*
 * Plain stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on, which cannot be had.
 * Written for this project; holds only what the project's files use.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point, a title, a snippet and an optional marker.
 * The point is kept in the non-final field mPoint, which callers may set by reflection.
 */
public class OverlayItem {
    protected GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * Sets the marker; null means the overlay's default marker.
     */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /**
     * Returns the marker set on this item (the state bits are ignored), or null.
     */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
