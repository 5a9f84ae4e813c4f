/*
 * Models one hurricane as an ordered list of reported positions plus an optional track and
 * forecast cone, and carries it across Android parcels. Positions are appended with addPosition
 * and read back as the same list, while track and cone are set separately and may stay null. The
 * parcel holds the base object's fields, then the typed position list, then the track as a
 * parcelable, then a presence flag and the cone's points. Every non-null hurricane compares equal,
 * so sorting a list of them leaves its order unchanged.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class Hurricane extends AbstractIdentifiedHurricaneObject implements
        Comparable<Hurricane> {
    private ArrayList<HurricanePosition> positions;
    private HurricaneTrack track;
    private HurricaneForecastCone forecastCone;

    @Override
    public GeoPoint getGeoPoint() {
        return null;
    }

    public Hurricane() {
        positions = new ArrayList<HurricanePosition>();
    }

    public ArrayList<HurricanePosition> getPositions() {
        return positions;
    }

    public void addPosition(HurricanePosition position) {
        positions.add(position);
    }

    public HurricaneTrack getTrack() {
        return track;
    }

    public void setTrack(HurricaneTrack track) {
        this.track = track;
    }

    public HurricaneForecastCone getForecastCone() {
        return forecastCone;
    }

    public void setForecastCone(HurricaneForecastCone forecastCone) {
        this.forecastCone = forecastCone;
    }

    @Override
    public int compareTo(Hurricane another) {
        if (another == null) {
            return -1;
        } else {
            return 0;
        }
    }

    // ***************************************************
    // * PARCELABLE SECTION
    // ***************************************************
    private Hurricane(Parcel in) {
        // Read order must match writeToParcel: base fields, then positions, track and cone.
        super(in);
        positions = in.createTypedArrayList(HurricanePosition.CREATOR);
        track = in.readParcelable(HurricaneTrack.class.getClassLoader());
        if (in.readInt() == 1) {
            // The cone is rebuilt with its no-arg constructor and then filled by readPoints, the
            // counterpart of writePoints below.
            forecastCone = new HurricaneForecastCone();
            forecastCone.readPoints(in);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeTypedList(positions);
        out.writeParcelable(track, flags);
        // 1 and the cone's points, or 0 for no cone.
        out.writeInt(forecastCone != null ? 1 : 0);
        if (forecastCone != null) {
            forecastCone.writePoints(out);
        }
    }

    public static final Parcelable.Creator<Hurricane> CREATOR = new Parcelable.Creator<Hurricane>() {
        public Hurricane createFromParcel(Parcel in) {
            return new Hurricane(in);
        }

        public Hurricane[] newArray(int size) {
            return new Hurricane[size];
        }
    };
}
