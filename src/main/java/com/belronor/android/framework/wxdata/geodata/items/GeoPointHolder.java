/*
 * Keeps an ordered list of map points and flattens it into a Parcel as plain ints, so subclasses
 * can marshal their outline with writePoints and rebuild it with readPoints in the same order.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import android.os.Parcel;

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

    /**
     * Writes the point count, then each point's latitude and longitude (E6).
     */
    public void writePoints(Parcel out) {
        // The count comes first so readPoints knows how many pairs follow; two points take five
        // ints: 2, lat, lon, lat, lon.
        out.writeInt(geoPoints.size());
        for (GeoPoint point : geoPoints) {
            out.writeInt(point.getLatitudeE6());
            out.writeInt(point.getLongitudeE6());
        }
    }

    /**
     * Adds the points that writePoints wrote.
     */
    public void readPoints(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int latitude = in.readInt();
            int longitude = in.readInt();
            // Appends rather than replaces, so reading into a holder that already has points keeps
            // them.
            geoPoints.add(new GeoPoint(latitude, longitude));
        }
    }
}
