/*
 * Describes one traffic incident at a map point, maps feed type names to a small enum, orders
 * incidents newest first and marshals them after the GeoObject fields. The enum is written as its
 * name and read back through getIncidentType, so an unknown or missing name becomes UNKNOWN on the
 * receiving side.
 */
package com.belronor.android.framework.wxdata.geodata.items.trafficincidents;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

/**
 * One traffic incident: its description, type, the direction of travel it affects and when it
 * was reported (ms).
 */
public class TrafficIncident extends GeoObject implements Comparable<TrafficIncident> {

    public enum IncidentType {
        CONSTRUCTION,
        EVENT,
        FLOW,
        INCIDENT,
        UNKNOWN;

        /**
         * By name, case ignored; null or any other text gives UNKNOWN.
         */
        public static IncidentType getIncidentType(String name) {
            // A null name skips the loop and falls through to UNKNOWN.
            if (name != null) {
                for (IncidentType type : values()) {
                    // The input is trimmed before a case-blind match, so " flow " and "Flow" both
                    // give FLOW, while "traffic flow" gives UNKNOWN.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    private String description;
    private IncidentType type;
    private String direction;
    private long reportedTime;

    /**
     * A null type is kept as given here, unlike after a Parcel round trip.
     */
    public TrafficIncident(float geoX, float geoY, String description, IncidentType type, String direction,
            long reportedTime) {
        super(geoX, geoY);
        this.description = description;
        this.type = type;
        this.direction = direction;
        this.reportedTime = reportedTime;
    }

    public String getDescription() {
        return description;
    }

    public IncidentType getType() {
        return type;
    }

    public String getDirection() {
        return direction;
    }

    public long getReportedTime() {
        return reportedTime;
    }

    /**
     * Latest reported first, so the decluttering keeps the newest incidents.
     */
    @Override
    public int compareTo(TrafficIncident another) {
        if (another == null) {
            // A null incident sorts after any real one.
            return -1;
        }
        // Explicit comparisons are used instead of a subtraction, because the difference of two
        // long times cast to int can overflow and flip the sign. An incident reported at 2000 ms
        // sorts before one at 1000 ms.
        return reportedTime > another.reportedTime ? -1 : (reportedTime == another.reportedTime ? 0 : 1);
    }

    @Override
    public int hashCode() {
        int result = 31 + Float.floatToIntBits(getGeoX());
        result = 31 * result + Float.floatToIntBits(getGeoY());
        result = 31 * result + (description == null ? 0 : description.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (direction == null ? 0 : direction.hashCode());
        // Folds the long time to an int the way Long.hashCode does.
        return 31 * result + (int) (reportedTime ^ (reportedTime >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrafficIncident other = (TrafficIncident) obj;
        return getGeoX() == other.getGeoX() && getGeoY() == other.getGeoY()
                && (description == null ? other.description == null : description.equals(other.description))
                && type == other.type
                && (direction == null ? other.direction == null : direction.equals(other.direction))
                && reportedTime == other.reportedTime;
    }

    // PARCELABLE SECTION
    private TrafficIncident(Parcel in) {
        super(in);
        description = in.readString();
        // A null type was written as a null string, which getIncidentType turns into UNKNOWN, so
        // type is never null after unmarshalling.
        type = IncidentType.getIncidentType(in.readString());
        direction = in.readString();
        reportedTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(description);
        // Writing the enum's name rather than its ordinal keeps the mapping stable if the
        // constants are reordered.
        out.writeString(type == null ? null : type.name());
        out.writeString(direction);
        out.writeLong(reportedTime);
    }

    public static final Parcelable.Creator<TrafficIncident> CREATOR = new Parcelable.Creator<TrafficIncident>() {
        public TrafficIncident createFromParcel(Parcel in) {
            return new TrafficIncident(in);
        }

        public TrafficIncident[] newArray(int size) {
            return new TrafficIncident[size];
        }
    };
}
