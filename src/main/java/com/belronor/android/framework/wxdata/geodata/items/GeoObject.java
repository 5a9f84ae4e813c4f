/*
 * A map point with float coordinates and a zoom level, which can be written to and read from an
 * Android Parcel. Its GeoPoint is built lazily from geoY as latitude and geoX as longitude, both
 * in microdegrees. The parceled form carries that GeoPoint, so an object read back from a parcel
 * has it ready.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

public class GeoObject implements Parcelable {
    private float geoX;
    private float geoY;
    private volatile GeoPoint geoPoint;
    private int zoomLevel;

    public GeoObject() {}

    public GeoObject( float geoX, float geoY ){
        this.geoX = geoX;
        this.geoY = geoY;
    }

    public void setGeoX(float geoX) { this.geoX = geoX; }
    public void setGeoY(float geoY) { this.geoY = geoY; }


    public float getGeoX() { return geoX; }
    public float getGeoY() { return geoY; }

    public GeoPoint getGeoPoint() {
        if(geoPoint == null) {
            // Double-checked locking on the volatile field builds the point only once, so calling
            // setGeoX or setGeoY after the first call does not change it.
            synchronized (this) {
                if(geoPoint == null) {
                    // For example, geoY 47.5 becomes latitude 47500000; the int cast drops any
                    // fraction below one microdegree.
                    geoPoint = new GeoPoint((int) (geoY * 1E6), (int) (geoX * 1E6));
                }
            }
        }
        return geoPoint;
    }

    public int getZoomLevel() { return zoomLevel; }
    public void setZoomLevel( int zoomLevel ) { this.zoomLevel = zoomLevel; }
    public void increaseZoomLevel(){
        ++zoomLevel;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [geoX=" + geoX + ", geoY=" + geoY + ", z=" + zoomLevel + "]" ;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(geoX);
        out.writeFloat(geoY);
        out.writeInt(zoomLevel);
        GeoPoint point = getGeoPoint();
        out.writeInt(point.getLatitudeE6());
        out.writeInt(point.getLongitudeE6());
    }

    public static final Parcelable.Creator<GeoObject> CREATOR = new Parcelable.Creator<GeoObject>() {
        @Override
        public GeoObject createFromParcel(Parcel in) {
            return new GeoObject(in);
        }

        @Override
        public GeoObject[] newArray(int size) {
            return new GeoObject[size];
        }
    };

    protected GeoObject(Parcel in) {
        geoX = in.readFloat();
        geoY = in.readFloat();
        zoomLevel = in.readInt();
        // Latitude is read before longitude, matching the write order, because Java evaluates the
        // two readInt arguments left to right.
        geoPoint = new GeoPoint(in.readInt(), in.readInt());
    }
}
