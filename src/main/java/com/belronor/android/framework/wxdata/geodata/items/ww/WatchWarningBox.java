/*
 * Holds one watch or warning with its time span and polygon, places its point at the middle of the
 * polygon's bounds, orders boxes by alert severity and then end time, and marshals itself with the
 * polygon as a nested Parcelable. Equality and hashing compare polygons by their point lists, not
 * by identity.
 */
package com.belronor.android.framework.wxdata.geodata.items.ww;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;

/**
 * One watch or warning and the area it covers. The type is the alert's name (e.g. "Tornado
 * Warning"), which sets its style; times are in ms. The point of the box is the centre of its
 * area's bounds.
 */
public class WatchWarningBox extends GeoObject implements Comparable<WatchWarningBox> {

    private String id;
    private String type;
    private String headline;
    private long startTime;
    private long endTime;
    private GeoPolygonArea polygon;

    public WatchWarningBox(String id, String type, String headline, long startTime, long endTime,
            GeoPolygonArea polygon) {
        // GeoObject's no-argument constructor runs first; the point is set below only when bounds
        // exist.
        this.id = id;
        this.type = type;
        this.headline = headline;
        this.startTime = startTime;
        this.endTime = endTime;
        this.polygon = polygon;
        if (polygon != null && polygon.getBounds() != null) {
            // Each side is divided by 1E6, as E6 coordinates are, before averaging: left -90000000
            // and right -88000000 give -89.0. The sum is done in double before the cast to float.
            setGeoX((float) ((polygon.getBounds().left / 1E6 + polygon.getBounds().right / 1E6) / 2));
            setGeoY((float) ((polygon.getBounds().top / 1E6 + polygon.getBounds().bottom / 1E6) / 2));
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getHeadline() {
        return headline;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public GeoPolygonArea getPolygon() {
        return polygon;
    }

    /**
     * By severity, the least severe first, so more severe areas are drawn over them; then by end
     * time.
     */
    @Override
    public int compareTo(WatchWarningBox another) {
        if (another == null) {
            // A null box sorts after any real one.
            return -1;
        }
        // The type strings are mapped through AlertType.getTypeFromString on each call; a box of
        // severity 1 against one of severity 3 gives -2 and sorts first.
        int bySeverity = AlertType.getTypeFromString(type).severity - AlertType.getTypeFromString(another.type).severity;
        if (bySeverity != 0) {
            return bySeverity;
        }
        // Ties go to the earlier end time; comparisons are used because a long subtraction cast to
        // int could overflow.
        return endTime < another.endTime ? -1 : (endTime == another.endTime ? 0 : 1);
    }

    @Override
    public int hashCode() {
        int result = 31 + (id == null ? 0 : id.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (headline == null ? 0 : headline.hashCode());
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        // Hashes the polygon's point list so the result agrees with equals, which compares those
        // lists.
        return 31 * result + (polygon == null ? 0 : polygon.getGeoPoints().hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WatchWarningBox other = (WatchWarningBox) obj;
        return equal(id, other.id) && equal(type, other.type) && equal(headline, other.headline)
                && startTime == other.startTime && endTime == other.endTime
                && (polygon == null ? other.polygon == null
                        : other.polygon != null && polygon.getGeoPoints().equals(other.polygon.getGeoPoints()));
    }

    /**
     * Null-tolerant equality for the string fields.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // PARCELABLE SECTION
    private WatchWarningBox(Parcel in) {
        // The point comes from what super(in) reads; it is not recomputed from the polygon here.
        super(in);
        id = in.readString();
        type = in.readString();
        headline = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        // readParcelable needs a class loader that can find GeoPolygonArea; a null polygon written
        // by writeParcelable reads back as null.
        polygon = in.readParcelable(GeoPolygonArea.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(type);
        out.writeString(headline);
        out.writeLong(startTime);
        out.writeLong(endTime);
        // Writes the polygon's class name before its data, and readParcelable uses that name to
        // find the creator.
        out.writeParcelable(polygon, flags);
    }

    public static final Parcelable.Creator<WatchWarningBox> CREATOR = new Parcelable.Creator<WatchWarningBox>() {
        public WatchWarningBox createFromParcel(Parcel in) {
            return new WatchWarningBox(in);
        }

        public WatchWarningBox[] newArray(int size) {
            return new WatchWarningBox[size];
        }
    };
}
