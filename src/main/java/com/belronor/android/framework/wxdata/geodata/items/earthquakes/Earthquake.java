/*
 * Stores one quake's point, magnitude, depth and time, orders quakes from strongest to weakest,
 * and marshals them through a Parcel after the GeoObject fields.
 */
package com.belronor.android.framework.wxdata.geodata.items.earthquakes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/**
 * One earthquake: its magnitude, its depth in kilometres and its time (ms).
 */
public class Earthquake extends GeoObject implements Comparable<Earthquake> {

    private float magnitude;
    private float depth;
    private long time;

    /**
     * All values are fixed at construction; there are no setters.
     */
    public Earthquake(float geoX, float geoY, float magnitude, float depth, long time) {
        super(geoX, geoY);
        this.magnitude = magnitude;
        this.depth = depth;
        this.time = time;
    }

    public float getMagnitude() {
        return magnitude;
    }

    public float getDepth() {
        return depth;
    }

    public long getTime() {
        return time;
    }

    /**
     * Strongest first, so the decluttering keeps the strongest quakes.
     */
    @Override
    public int compareTo(Earthquake another) {
        if (another == null) {
            // A null quake sorts after any real one.
            return -1;
        }
        // The arguments are swapped to sort in descending order: for 5.0 against 3.2,
        // Float.compare(3.2, 5.0) is negative, so the 5.0 quake comes first. Equal magnitudes
        // return 0.
        return Float.compare(another.magnitude, magnitude);
    }

    @Override
    public int hashCode() {
        int result = 31 + Float.floatToIntBits(getGeoX());
        result = 31 * result + Float.floatToIntBits(getGeoY());
        result = 31 * result + Float.floatToIntBits(magnitude);
        result = 31 * result + Float.floatToIntBits(depth);
        // The long time is folded to an int by xoring its high and low halves, the same way
        // Long.hashCode does.
        return 31 * result + (int) (time ^ (time >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the same class matches, so subclasses never equal an Earthquake.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Earthquake other = (Earthquake) obj;
        return getGeoX() == other.getGeoX() && getGeoY() == other.getGeoY() && magnitude == other.magnitude
                && depth == other.depth && time == other.time;
    }

    // PARCELABLE SECTION
    private Earthquake(Parcel in) {
        super(in);
        // Reads magnitude, depth and time in the order writeToParcel writes them, after the
        // GeoObject part.
        magnitude = in.readFloat();
        depth = in.readFloat();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeFloat(magnitude);
        out.writeFloat(depth);
        out.writeLong(time);
    }

    public static final Parcelable.Creator<Earthquake> CREATOR = new Parcelable.Creator<Earthquake>() {
        public Earthquake createFromParcel(Parcel in) {
            return new Earthquake(in);
        }

        public Earthquake[] newArray(int size) {
            return new Earthquake[size];
        }
    };
}
