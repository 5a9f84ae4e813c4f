package com.belronor.android.framework.wxdata.geodata.items;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * A sequence of map points (a line or a polygon outline).
 */
public class GeoPointHolder {

    protected ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

    public ArrayList<GeoPoint> getGeoPoints() {
        return geoPoints;
    }

    public void addGeoPoint(GeoPoint geoPoint) {
        geoPoints.add(geoPoint);
    }
}
