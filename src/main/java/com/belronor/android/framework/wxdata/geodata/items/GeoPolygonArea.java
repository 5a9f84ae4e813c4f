/*
 * A polygon area with map bounds and a list of GeoPoints inherited from GeoPointHolder. It is
 * parceled as the bounds, then a count, then latitude and longitude pairs in microdegrees. Reading
 * from a parcel interns points through a static pool shared by all instances, so equal coordinates
 * across areas reuse one GeoPoint. freePool drops that pool so it can be collected, and the next
 * read that has points starts a new one.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.utils.helpers.GeoPointKey;

import java.util.ArrayList;
import java.util.HashMap;

public class GeoPolygonArea extends GeoPointHolder implements Parcelable {
    protected MapRect bounds;

    public GeoPolygonArea() {}

    public MapRect getBounds() {
        return bounds;
    }

    public void setBounds(MapRect bounds) {
        this.bounds = bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bounds, flags);
        // The count lets the reader presize the list and know how many pairs follow.
        dest.writeInt(geoPoints.size());
        for (GeoPoint point : geoPoints) {
            dest.writeInt(point.getLatitudeE6());
            dest.writeInt(point.getLongitudeE6());
        }
    }

    // Shared pool so equal points read from parcels reuse a single GeoPoint instance
    private static HashMap<GeoPointKey, GeoPoint> geoPointPool;

    /**
     * Call this after a batch of areas has been read; later reads just start a fresh pool.
     */
    public static void freePool() {
        geoPointPool = null;
    }

    public static final Parcelable.Creator<GeoPolygonArea> CREATOR = new Parcelable.Creator<GeoPolygonArea>() {
        @Override
        public GeoPolygonArea createFromParcel(Parcel source) {
            return new GeoPolygonArea(source);
        }

        @Override
        public GeoPolygonArea[] newArray(int size) {
            return new GeoPolygonArea[size];
        }
    };

    protected GeoPolygonArea(Parcel in) {
        bounds = in.readParcelable(MapRect.class.getClassLoader());

        int size = in.readInt();
        geoPoints = new ArrayList<GeoPoint>(size);

        // The pool is created only when there is a point to read, so reading empty areas never
        // allocates it.
        if(size>0 && geoPointPool==null) {
            geoPointPool = new HashMap<>(30000);
        }

        for(int i=0;i<size;i++) {
            int latitude = in.readInt();
            int longitude = in.readInt();
            GeoPointKey key = new GeoPointKey(latitude, longitude);
            GeoPoint point = geoPointPool.get(key);
            if(point==null) {
                point = new GeoPoint(latitude, longitude);
                geoPointPool.put(key, point);
            }
            geoPoints.add(point);
        }
    }

}
