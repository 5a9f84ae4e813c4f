/*
 * Holds one storm cell's point, id, heading and speed, orders cells fastest first, and marshals
 * them after the GeoObject fields in a fixed order that both Parcel methods share.
 */
package com.belronor.android.framework.wxdata.geodata.items.stormcells;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/**
 * One storm cell and where it moves: the direction in degrees clockwise from north and the speed
 * in mph.
 */
public class StormCell extends GeoObject implements Comparable<StormCell> {

    private String id;
    /**
     * Not normalised: a value beyond 360 or below 0 is kept as given.
     */
    private float direction;
    private float speed;

    /**
     * Every value is fixed here; there are no setters.
     */
    public StormCell(float geoX, float geoY, String id, float direction, float speed) {
        super(geoX, geoY);
        this.id = id;
        this.direction = direction;
        this.speed = speed;
    }

    public String getId() {
        return id;
    }

    public float getDirection() {
        return direction;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Fastest first, so the decluttering keeps the fastest cells.
     */
    @Override
    public int compareTo(StormCell another) {
        if (another == null) {
            // A null cell sorts after any real one.
            return -1;
        }
        // The swapped arguments give descending speed: a 30 mph cell against a 12 mph one yields
        // Float.compare(12, 30) < 0, so the 30 mph cell comes first.
        return Float.compare(another.speed, speed);
    }

    @Override
    public int hashCode() {
        int result = 31 + Float.floatToIntBits(getGeoX());
        result = 31 * result + Float.floatToIntBits(getGeoY());
        // A null id hashes as 0, matching equals, which treats two null ids as equal.
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + Float.floatToIntBits(direction);
        return 31 * result + Float.floatToIntBits(speed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the exact class matches, so subclasses never equal a StormCell.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StormCell other = (StormCell) obj;
        return getGeoX() == other.getGeoX() && getGeoY() == other.getGeoY()
                && (id == null ? other.id == null : id.equals(other.id))
                && direction == other.direction && speed == other.speed;
    }

    // PARCELABLE SECTION
    private StormCell(Parcel in) {
        super(in);
        // Reads id, direction and speed in the order writeToParcel writes them.
        id = in.readString();
        direction = in.readFloat();
        speed = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeFloat(direction);
        out.writeFloat(speed);
    }

    public static final Parcelable.Creator<StormCell> CREATOR = new Parcelable.Creator<StormCell>() {
        public StormCell createFromParcel(Parcel in) {
            return new StormCell(in);
        }

        public StormCell[] newArray(int size) {
            return new StormCell[size];
        }
    };
}
