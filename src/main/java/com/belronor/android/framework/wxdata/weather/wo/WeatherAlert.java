package com.belronor.android.framework.wxdata.weather.wo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belronor.android.framework.wxdata.utils.WxAppDataStatics;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains information related to a single weather alert.
 */
public class WeatherAlert implements Comparable<WeatherAlert>, Parcelable {

    /**
     * Alerts are rebuilt through the private Parcel constructor, which reads fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<WeatherAlert> CREATOR = new Parcelable.Creator<WeatherAlert>() {
        @Override
        public WeatherAlert createFromParcel(final Parcel source) {
            return new WeatherAlert(source);
        }

        @Override
        public WeatherAlert[] newArray(final int size) {
            return new WeatherAlert[size];
        }
    };
    // Alert type
    private final AlertType type;

    // Alert type string
    private final String strType;
    // Alert valid start time
    private final Date startTime;

    // Alert valid end time
    private final Date endTime;

    // Alert headline
    private final String headline;

    // Alert bulletin
    private final String bulletin;

    // Alert geographicName
    private final String geographicName;

    // Alert countyName
    private final String countyName;

    /**
     * Null arguments are replaced with defaults: {@link AlertType#ADVISORY}
     * for the type, the current time for dates and empty strings for text.
     *
     * @param type
     * @param strType
     * @param startTime
     * @param endTime
     * @param headline
     * @param bulletin
     * @param geographicName
     * @param countyName
     */
    public WeatherAlert(final AlertType type,
                        final String strType, final Date startTime, final Date endTime,
                        final String headline,
                        final String bulletin,
                        final String geographicName,
                        final String countyName) {
        // After this constructor no field is null, so the getters never return null. Each missing
        // date gets its own new Date, so the two defaults can differ by a few milliseconds.
        this.type = type == null ? AlertType.ADVISORY : type;
        this.strType = strType == null ? "" : strType;
        this.startTime = startTime == null ? new Date() : startTime;
        this.endTime = endTime == null ? new Date() : endTime;
        this.headline = headline == null ? "" : headline;
        this.bulletin = bulletin == null ? "" : bulletin;
        this.geographicName = geographicName == null ? "" : geographicName;
        this.countyName = countyName == null ? "" : countyName;
    }

    /**
     * @return the type
     */
    public AlertType getType() {
        return type;
    }

    /**
     * @return the type string
     */
    public String getStrType() {
        return strType;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * @return the headline
     */
    public String getHeadline() {
        return headline;
    }

    /**
     * @return the bulletin
     */
    public String getBulletin() {
        return bulletin;
    }

    /**
     * @return the geographicName
     */
    public String getGeographicName() {
        return geographicName;
    }

    /**
     * @return the Alert County Name
     */
    public String getCountyName() {
        return countyName;
    }

    /**
     * The natural ordering of WeatherAlert objects is based on severity and
     * start time. Alerts with a higher severity value come first; alerts with
     * the same severity are ordered by ascending start time.
     *
     * @return an integer < 0 if this is less than another object, 0 if equal, or
     *         > 0 if this is more than another weather alert.
     */
    @Override
    public int compareTo(final WeatherAlert another) {
        // Starts at -1 so a null argument sorts after this alert. The value is also kept when only
        // another.startTime is null.
        int result = -1; // null is ordered after any alert
        if (another != null) {
            // With equal severity, the earlier start time comes first. Type and strType count only
            // through severity.
            if (type.severity == another.type.severity) {
                if (startTime != null) {
                    if (another.startTime != null) {
                        result = startTime.compareTo(another.startTime);
                    }
                    // else keep result = -1
                } else {
                    // this startTime is null: equal if another startTime is null too
                    result = another.startTime == null ? 0 : 1;
                }
            } else {
                // For example, severities 3 and 1 give -1, so a sorted list puts the severity-3
                // alert first.
                if (type.severity > another.type.severity) {
                    result = -1; // Higher severity value goes first.
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same six fields as equals, with type and bulletin in neither. Change both
        // methods together to keep the hash/equals contract.
        int result = 1;
        result = prime * result
                + ((countyName == null) ? 0 : countyName.hashCode());
        result = prime * result
                + ((endTime == null) ? 0 : endTime.hashCode());
        result = prime * result
                + ((geographicName == null) ? 0 : geographicName.hashCode());
        result = prime * result
                + ((headline == null) ? 0 : headline.hashCode());
        result = prime * result
                + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result
                + ((strType != null) ? strType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            // Checks the same fields that hashCode hashes. The first mismatch returns false at
            // once.
            final WeatherAlert other = (WeatherAlert) obj;
            if (countyName == null) {
                if (other.countyName != null) {
                    return false;
                }
            } else if (!countyName.equals(other.countyName)) {
                return false;
            }
            if (endTime == null) {
                if (other.endTime != null) {
                    return false;
                }
            } else if (!endTime.equals(other.endTime)) {
                return false;
            }
            if (geographicName == null) {
                if (other.geographicName != null) {
                    return false;
                }
            } else if (!geographicName.equals(other.geographicName)) {
                return false;
            }
            if (headline == null) {
                if (other.headline != null) {
                    return false;
                }
            } else if (!headline.equals(other.headline)) {
                return false;
            }
            if (startTime == null) {
                if (other.startTime != null) {
                    return false;
                }
            } else if (!startTime.equals(other.startTime)) {
                return false;
            }
            if (strType == null) {
                if (other.strType != null) {
                    result = false;
                }
            } else if (!strType.equals(other.strType)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return headline;
    }

    /**
     * This method will be responsible to serialize object to JSON array. In case
     * of failure exception can be thrown.
     *
     * @return JSONArray object contains information about current Weather Alert
     * @throws JSONException on error
     */
    public JSONArray serializeToJSON() throws JSONException {
        // Positions 0 to 6 are the layout deserializeFromJSON reads back. Type is not written.
        return new JSONArray()
                .put(getStrType())
                .put(getDateAsString(getStartTime()))
                .put(getDateAsString(getEndTime()))
                .put(getHeadline())
                .put(getBulletin())
                .put(getGeographicName())
                .put(getCountyName());
    }

    /**
     * This static method will be responsible to deserialize object from a JSON
     * array. In case of failure exception can be thrown
     *
     * @param jsonArray
     *            JSONArray which contains current Weather Alert data
     * @return WeatherAlert - instantiated object, or null if the array is null
     *         or does not have exactly 7 elements
     * @throws JSONException on error
     */
    public static WeatherAlert deserializeFromJSON(final JSONArray jsonArray)
            throws JSONException {

        WeatherAlert weatherAlert = null;

        // A null array or any length other than 7 yields null instead of an exception.
        if ((jsonArray != null) && (7 == jsonArray.length())) {

            // Type is passed as null, so every deserialized alert becomes ADVISORY. An empty or
            // unparseable date turns into null here and then into the current time in the
            // constructor.
            weatherAlert = new WeatherAlert(
                    null, /* Type */
                    jsonArray.getString(0), /* StrType */
                    getDateFromString(jsonArray.getString(1)), /* StartTime */
                    getDateFromString(jsonArray.getString(2)), /* EndTime */
                    jsonArray.getString(3), /* Headline */
                    jsonArray.getString(4), /* Bulletin */
                    jsonArray.getString(5), /* GeographicName */
                    jsonArray.getString(6) /* CountyName */
            );

        }

        return weatherAlert;
    }

    private static String getDateAsString(final Date date) {
        // A null date is written as "", which getDateFromString maps back to null.
        return ((date != null) ? WxAppDataStatics.JSON_DATE_FORMATTER
                .format(date) : "");
    }

    /**
     * Transforms provided date string to specified Date object
     *
     * @param strDate
     *            {@link String}
     * @return {@link Date}, or null if the string is empty or cannot be parsed
     */
    private static Date getDateFromString(final String strDate) {
        // Empty strings and parse failures both give null. Failures are only logged, never
        // rethrown.
        if ((strDate != null) && (!"".equals(strDate))) {
            try {
                return WxAppDataStatics.JSON_DATE_FORMATTER.parse(strDate);
            } catch (final ParseException pe) {
                Log.e(WeatherAlert.class.getSimpleName(),
                        "Failed to parse the string [" + strDate
                                + "] to get a Date.", pe);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field, so a new field has to
        // be added to both. startTime and endTime are never null here because every constructor
        // assigns a Date.
        dest.writeInt(type.severity);
        dest.writeString(strType);
        dest.writeLong(startTime.getTime());
        dest.writeLong(endTime.getTime());
        dest.writeString(headline);
        dest.writeString(bulletin);
        dest.writeString(geographicName);
        dest.writeString(countyName);
    }

    private WeatherAlert(Parcel src) {
        // Reads fields in the same order writeToParcel wrote them. The type is rebuilt from its
        // severity value.
        type = AlertType.getTypeFromId(src.readInt());
        strType = src.readString();
        startTime = new Date(src.readLong());
        endTime = new Date(src.readLong());
        headline = src.readString();
        bulletin = src.readString();
        geographicName = src.readString();
        countyName = src.readString();
    }

}
