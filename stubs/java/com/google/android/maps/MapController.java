/*
 * Plain stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on, which cannot be
 * had. Written for this project; holds only what the project's files use. It moves and zooms the map at
 * once, without animation.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenterInternal(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenterInternal(point);
    }

    /**
     * Sets the zoom level, kept within 1..21, and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomInternal(zoomLevel);
    }

    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.setZoomInternal(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return mapView.setZoomInternal(before - 1) != before;
    }

    /**
     * Zooms so that the spans (microdegrees) fit into the view around the current centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpanInternal(latSpanE6, lonSpanE6);
    }
}
