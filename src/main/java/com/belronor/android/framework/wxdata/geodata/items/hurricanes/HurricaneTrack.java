/*
 * A storm's path as an ordered point list that marshals itself only as its points, with no id,
 * name or other fields.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoPointHolder;

/**
 * The path line of a storm through its positions, in time order.
 */
public class HurricaneTrack extends GeoPointHolder implements Parcelable {

    public HurricaneTrack() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writePoints(out);
    }

    public static final Parcelable.Creator<HurricaneTrack> CREATOR = new Parcelable.Creator<HurricaneTrack>() {
        public HurricaneTrack createFromParcel(Parcel in) {
            return new HurricaneTrack(in);
        }

        public HurricaneTrack[] newArray(int size) {
            return new HurricaneTrack[size];
        }
    };

    private HurricaneTrack(Parcel in) {
        // The list is fresh and empty here, so readPoints rebuilds exactly the written points, in
        // order.
        readPoints(in);
    }
}
