/*
 * Base for the forecast value objects: holds an icon code and a humidity string, and writes them
 * as the first two Parcel entries. Each subclass shown calls super.writeToParcel and super(src)
 * before handling its own fields, so reads stay aligned with writes.
 */
package com.belronor.android.framework.wxdata.weather.wo;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstarctForecastData implements Parcelable {

    private final String iconCode;
    private final String humidity;

    /**
     * A null or empty icon code falls back to the fixed code "86", so objects built here never
     * return null from getIconCode.
     */
    public AbstarctForecastData(String iconCode, String humidity) {
        if (iconCode == null || "".equals(iconCode)) {
            iconCode = "86";
        }
        this.iconCode = iconCode;
        if (humidity == null) {
            humidity = "";
        }
        this.humidity = humidity;
    }

    public String getIconCode() {
        return iconCode;
    }

    public String getHumidity() {
        return humidity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iconCode);
        dest.writeString(humidity);
    }

    protected AbstarctForecastData(Parcel src) {
        this.iconCode = src.readString();
        this.humidity = src.readString();
    }
}
