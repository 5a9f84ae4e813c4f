/*
 * One timed track point of a storm with its wind speed and a forecast flag, marshalled after the
 * id and name written by its superclass.
 */
package com.belronor.android.framework.wxdata.geodata.items.hurricanes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a storm's track: where the storm was (or is forecast to be) at a time (ms), with
 * its maximum wind in mph.
 */
public class HurricanePosition extends AbstractIdentifiedHurricaneObject {

    private long time;
    private float windSpeed;
    private boolean isForecast;

    public HurricanePosition(float geoX, float geoY, long time, float windSpeed, boolean isForecast) {
        // The superclass offers only a no-argument constructor, so the point is set through
        // setters; id and name stay null until set.
        setGeoX(geoX);
        setGeoY(geoY);
        this.time = time;
        this.windSpeed = windSpeed;
        this.isForecast = isForecast;
    }

    public long getTime() {
        return time;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public boolean isForecast() {
        return isForecast;
    }

    // PARCELABLE SECTION
    private HurricanePosition(Parcel in) {
        super(in);
        time = in.readLong();
        windSpeed = in.readFloat();
        // The flag travels as an int, 1 for true and 0 for false; any non-zero value reads back as
        // true.
        isForecast = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The order here must match the Parcel constructor: time, wind speed, flag.
        out.writeLong(time);
        out.writeFloat(windSpeed);
        out.writeInt(isForecast ? 1 : 0);
    }

    public static final Parcelable.Creator<HurricanePosition> CREATOR = new Parcelable.Creator<HurricanePosition>() {
        public HurricanePosition createFromParcel(Parcel in) {
            return new HurricanePosition(in);
        }

        public HurricanePosition[] newArray(int size) {
            return new HurricanePosition[size];
        }
    };
}
