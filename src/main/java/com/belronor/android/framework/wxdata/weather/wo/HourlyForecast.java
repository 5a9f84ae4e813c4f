/*
 * Immutable value object for one hourly forecast step. It adds temperature, wind, visibility, dew
 * point and sky data, in both unit systems, to the base icon and humidity. compareTo orders
 * instances by local valid time, so a collection of them can be sorted chronologically. The object
 * crosses a Parcel through writeToParcel and CREATOR, whose private constructor reads the fields
 * back in the same order after the base class reads its two strings.
 */
package com.belronor.android.framework.wxdata.weather.wo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Contains information about hourly forecast information
 *
 */
public class HourlyForecast extends AbstarctForecastData implements Comparable<HourlyForecast> {

    private final Date reportTime;
    /**
     * Stored as given, with no range check.
     */
    private final int hourNum;
    private final int tempF;
    private final Date validDateUtc;
    private final Date validDateLocal;
    private final int precipChance;
    private final int wndSpdMph;
    private final int wndSpdKm;
    private final int wndSpdKn;
    private final int wndDirDegr;
    private final String wndDirCardinal;
    private final int heatIdxF;
    private final int wndChillF;
    /**
     * Miles and kilometres are two separate inputs; neither is converted from the other, so
     * callers must keep them consistent.
     */
    private final int visibilityMi;
    private final int visibilityKm;
    private final int dewPtF;
    private final String skyDescription;
    private final int tempC;
    private final int dewPtC;
    private final int heatIdxC;
    private final int wndChillC;

    /**
     * Create an hourly forecast instance.
     * Null dates are replaced by the current time, null strings by empty ones.
     * @param iconCode - Icon code
     * @param humidity - Humidity string
     */
    public HourlyForecast(String iconCode,
                          String humidity,
                          Date reportTime,
                          int hourNum,
                          int tempF,
                          int tempC,
                          Date validDateUtc,
                          Date validDateLocal,
                          int precipChance,
                          int wndSpdMph,
                          int wndSpdKm,
                          int wndSpdKn,
                          int wndDirDegr,
                          String wndDirCardinal,
                          int heatIdxF,
                          int heatIdxC,
                          int wndChillF,
                          int wndChillC,
                          int visibilityMi,
                          int visibilityKm,
                          int dewPtF,
                          int dewPtC,
                          String skyDescription)
    {
        // The base constructor must run first; it defaults the icon code and humidity before any
        // of this class's fields are set.
        super(iconCode, humidity);
        // These date defaults let writeToParcel call getTime on all three dates without a null
        // check.
        if (reportTime == null) {
            reportTime = new Date();
        }
        // The Date is kept by reference, so the getter returns the same object the caller passed
        // in.
        this.reportTime = reportTime;
        this.hourNum = hourNum;
        this.tempF = tempF;
        this.tempC = tempC;
        if (validDateUtc == null) {
            validDateUtc = new Date();
        }
        this.validDateUtc = validDateUtc;
        if (validDateLocal == null) {
            validDateLocal = new Date();
        }
        this.validDateLocal = validDateLocal;
        this.precipChance = precipChance;
        this.wndSpdMph = wndSpdMph;
        this.wndSpdKm = wndSpdKm;
        this.wndSpdKn = wndSpdKn;
        this.wndDirDegr = wndDirDegr;
        // Defaulting here means a parcelled copy also carries an empty string rather than a null.
        if (wndDirCardinal == null) {
            wndDirCardinal = "";
        }
        this.wndDirCardinal = wndDirCardinal;
        this.heatIdxF = heatIdxF;
        this.heatIdxC = heatIdxC;
        this.wndChillF = wndChillF;
        this.wndChillC = wndChillC;
        this.visibilityMi = visibilityMi;
        this.visibilityKm = visibilityKm;
        this.dewPtF = dewPtF;
        this.dewPtC = dewPtC;

        if (skyDescription == null) {
            skyDescription = "";
        }
        this.skyDescription = skyDescription;
    }


    public Date getReportTime() {
        return reportTime;
    }
    public int getHourNum() {
        return hourNum;
    }
    public int getTempF() {
        return tempF;
    }
    public int getTempC() {
        return tempC;
    }
    public Date getValidDateUtc() {
        return validDateUtc;
    }
    public Date getValidDateLocal() {
        return validDateLocal;
    }
    public int getPrecipChance() {
        return precipChance;
    }
    public int getWndSpdMph() {
        return wndSpdMph;
    }
    public int getWndSpdKm() {
        return wndSpdKm;
    }
    public int getWndSpdKn() {
        return wndSpdKn;
    }
    public int getWndDirDegr() {
        return wndDirDegr;
    }
    public String getWndDirCardinal() {
        return wndDirCardinal;
    }
    public int getHeatIdxF() {
        return heatIdxF;
    }
    public int getHeatIdxC() {
        return heatIdxC;
    }
    public int getWndChillF() {
        return wndChillF;
    }
    public int getWndChillC() {
        return wndChillC;
    }
    public int getVisibilityMi() {
        return visibilityMi;
    }
    public int getVisibilityKm() {
        return visibilityKm;
    }
    public int getDewPtF() {
        return dewPtF;
    }
    public int getDewPtC() {
        return dewPtC;
    }
    public String getSkyDescription() {
        return skyDescription;
    }

    /**
     * Orders by validDateLocal. A null argument gives 1, placing this object after it. If only
     * this object's date is null the result is -1; both null gives 0; only the other date null
     * leaves the initial 1. Example: a step valid at 10:00 compared with one at 11:00 on the same
     * day gives a negative value, so the 10:00 step sorts first. Both constructors always set a
     * non-null local date, so for objects built here the result comes from Date.compareTo.
     */
    @Override
    public int compareTo(HourlyForecast another) {
        int result = 1;
        if (another != null) {
            if (validDateLocal != null) {
                if (another.validDateLocal != null) {
                    result = validDateLocal.compareTo(another.validDateLocal);
                }
            } else if (another.validDateLocal == null) {
                result = 0;
            } else {
                result = -1;
            }
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Dates go out as epoch millisecond longs, and ints and strings follow in the order the
        // private constructor reads them back. Changing either side alone misaligns every later
        // field.
        dest.writeLong(reportTime.getTime());
        dest.writeInt(hourNum);
        dest.writeInt(tempF);
        dest.writeInt(tempC);
        dest.writeLong(validDateUtc.getTime());
        dest.writeLong(validDateLocal.getTime());
        dest.writeInt(precipChance);
        dest.writeInt(wndSpdMph);
        dest.writeInt(wndSpdKm);
        dest.writeInt(wndSpdKn);
        dest.writeInt(wndDirDegr);
        // writeString also accepts null, but the constructor has already replaced a null direction
        // with an empty string.
        dest.writeString(wndDirCardinal);
        dest.writeInt(heatIdxF);
        dest.writeInt(heatIdxC);
        dest.writeInt(wndChillF);
        dest.writeInt(wndChillC);
        dest.writeInt(visibilityMi);
        dest.writeInt(visibilityKm);
        dest.writeInt(dewPtF);
        dest.writeInt(dewPtC);
        dest.writeString(skyDescription);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor, and newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<HourlyForecast> CREATOR =
            new Parcelable.Creator<HourlyForecast>() {
                @Override
                public HourlyForecast createFromParcel(Parcel source) {
                    return new HourlyForecast(source);
                }

                @Override
                public HourlyForecast[] newArray(int size) {
                    return new HourlyForecast[size];
                }
            };

    /**
     * Reads in exactly the order writeToParcel wrote, after super(src) has consumed the icon code
     * and humidity.
     */
    private HourlyForecast(Parcel src) {
        super(src);
        this.reportTime = new Date(src.readLong());
        this.hourNum = src.readInt();
        this.tempF = src.readInt();
        this.tempC = src.readInt();
        this.validDateUtc = new Date(src.readLong());
        // new Date(long) always yields a non-null Date here, so parcelled copies keep the non-null
        // local date that compareTo relies on.
        this.validDateLocal = new Date(src.readLong());
        this.precipChance = src.readInt();
        this.wndSpdMph = src.readInt();
        this.wndSpdKm = src.readInt();
        this.wndSpdKn = src.readInt();
        this.wndDirDegr = src.readInt();
        this.wndDirCardinal = src.readString();
        this.heatIdxF = src.readInt();
        this.heatIdxC = src.readInt();
        this.wndChillF = src.readInt();
        this.wndChillC = src.readInt();
        this.visibilityMi = src.readInt();
        this.visibilityKm = src.readInt();
        this.dewPtF = src.readInt();
        this.dewPtC = src.readInt();
        // The last string read must match the last one written; any field added here needs a
        // matching write at the same position in writeToParcel.
        this.skyDescription = src.readString();
    }
}
