/*
 * Describes a tide site by id, name and position, with three parallel string lists of tide times,
 * types and heights, where the entries at one index form one tide event. Events are built with the
 * add methods or by replacing whole lists through the setters. Parceling writes the base position,
 * the id and the name, then a count taken from the times list followed by time, type and height
 * for each index. The private parcel constructor reads them back in that order.
 */
package com.belronor.android.framework.wxdata.geodata.items.tides;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

import java.util.ArrayList;
import java.util.List;

public class Tide extends GeoObject implements Comparable<Tide> {

    private String siteId;
    private String name;
    /**
     * Initialized here, so both constructors, including the parcel one, start with empty mutable
     * lists to add to.
     */
    private List<String> tideTimes = new ArrayList<String>();
    private List<String> tideHeights = new ArrayList<String>();
    private List<String> tideTypes = new ArrayList<String>();

    public Tide() {
    }

    public Tide(float geoX, float geoY, String siteId, String name) {
        super(geoX, geoY);
        this.siteId = siteId;
        this.name = name;
    }

    @Override
    public int compareTo(Tide another) {
        // Every non-null tide compares equal, so sorting a list of tides leaves it in insertion
        // order.
        if (another == null) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTideTimes() {
        return tideTimes;
    }

    /**
     * The given list becomes the field itself, so later addTideTime calls write into the caller's
     * list.
     */
    public void setTideTimes(List<String> tideTimes) {
        this.tideTimes = tideTimes;
    }

    public List<String> getTideHeights() {
        return tideHeights;
    }

    public void setTideHeights(List<String> tideHeights) {
        this.tideHeights = tideHeights;
    }

    public List<String> getTideTypes() {
        return tideTypes;
    }

    public void setTideTypes(List<String> tideTypes) {
        this.tideTypes = tideTypes;
    }

    public void addTideTime(String time) {
        tideTimes.add(time);
    }

    public void addTideType(String type) {
        tideTypes.add(type);
    }

    public void addTideHeight(String height) {
        tideHeights.add(height);
    }

    // PARCELABLE SECTION
    private Tide(Parcel in) {
        super(in);
        siteId = in.readString();
        name = in.readString();
        // Reads as many time, type, height triples as writeToParcel counted, so data written
        // after the tide stays for its own reader.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            tideTimes.add(in.readString());
            tideTypes.add(in.readString());
            tideHeights.add(in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(siteId);
        out.writeString(name);
        // The times list sets the count: types and heights need at least as many entries or get(i)
        // throws IndexOutOfBoundsException, and any extra entries are dropped. For example, three
        // times, three types and two heights fail at index 2.
        out.writeInt(tideTimes.size());
        for (int i = 0; i < tideTimes.size(); i++) {
            out.writeString(tideTimes.get(i));
            out.writeString(tideTypes.get(i));
            out.writeString(tideHeights.get(i));
        }
    }

    public static final Parcelable.Creator<Tide> CREATOR = new Parcelable.Creator<Tide>() {
        public Tide createFromParcel(Parcel in) {
            return new Tide(in);
        }

        public Tide[] newArray(int size) {
            return new Tide[size];
        }
    };

}
