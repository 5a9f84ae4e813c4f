/*
 * Carries one buoy's latest readings as raw feed strings around a map point, orders buoys by name,
 * compares them by every field and marshals them through a Parcel. The GeoObject part is written
 * and read first, then the name and the thirteen readings in one fixed order that the private
 * Parcel constructor and writeToParcel must share. Equality and hashing both go through the same
 * values array, which keeps them consistent with each other.
 */
package com.belronor.android.framework.wxdata.geodata.items.buoys;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

import java.util.Arrays;

/**
 * The latest observation of a marine buoy. Every value is the text of the feed: "*" means not
 * available. Date and time read as "MM/dd/yyyy" and "HH:mm"; temperatures are in Fahrenheit,
 * speeds in mph, wave height in feet, the wave period in seconds, visibility in miles and
 * pressure in inches of mercury.
 */
public class Buoy extends GeoObject implements Comparable<Buoy> {

    private String name;
    private String date;
    private String time;
    private String temp;
    private String feelsLike;
    private String dewpt;
    private String humidity;
    private String waterTemp;
    private String visibility;
    private String windSpeed;
    private String gustSpeed;
    private String waveHt;
    private String wavePd;
    private String pressure;

    /**
     * Only the name is set here; every reading stays null until its setter runs.
     */
    public Buoy(float geoX, float geoY, String name) {
        super(geoX, geoY);
        this.name = name;
    }

    public String getName() { return name; }
    public String getDate() { return date; }
    public String getTime() { return time; }
    public String getTemp() { return temp; }
    public String getFeelsLike() { return feelsLike; }
    public String getDewpt() { return dewpt; }
    public String getHumidity() { return humidity; }
    public String getWaterTemp() { return waterTemp; }
    public String getVisibility() { return visibility; }
    public String getWindSpeed() { return windSpeed; }
    public String getGustSpeed() { return gustSpeed; }
    public String getWaveHt() { return waveHt; }
    public String getWavePd() { return wavePd; }
    public String getPressure() { return pressure; }

    public void setDate(String date) { this.date = date; }
    public void setTime(String time) { this.time = time; }
    public void setTemp(String temp) { this.temp = temp; }
    public void setFeelsLike(String feelsLike) { this.feelsLike = feelsLike; }
    public void setDewpt(String dewpt) { this.dewpt = dewpt; }
    public void setHumidity(String humidity) { this.humidity = humidity; }
    public void setWaterTemp(String waterTemp) { this.waterTemp = waterTemp; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public void setWindSpeed(String windSpeed) { this.windSpeed = windSpeed; }
    public void setGustSpeed(String gustSpeed) { this.gustSpeed = gustSpeed; }
    public void setWaveHt(String waveHt) { this.waveHt = waveHt; }
    public void setWavePd(String wavePd) { this.wavePd = wavePd; }
    public void setPressure(String pressure) { this.pressure = pressure; }

    /**
     * By name, so the decluttering keeps the same buoys from one update to the next.
     */
    @Override
    public int compareTo(Buoy another) {
        if (another == null) {
            // A null buoy sorts after any real one.
            return -1;
        }
        // String.valueOf turns a null name into the text "null", so a nameless buoy sorts among
        // the names under that text instead of throwing; "Alpha" comes before "Bravo".
        return String.valueOf(name).compareTo(String.valueOf(another.name));
    }

    private Object[] values() {
        // The coordinates are boxed to Float, so Arrays.equals compares them with Float.equals:
        // NaN matches NaN, but 0.0 and -0.0 differ. A new field must be added here for both equals
        // and hashCode to see it.
        return new Object[] { getGeoX(), getGeoY(), name, date, time, temp, feelsLike, dewpt, humidity,
                waterTemp, visibility, windSpeed, gustSpeed, waveHt, wavePd, pressure };
    }

    @Override
    public int hashCode() {
        // Equal buoys give equal hashes because both methods read the same array.
        return Arrays.hashCode(values());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a plain Buoy.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(values(), ((Buoy) obj).values());
    }

    // PARCELABLE SECTION
    private Buoy(Parcel in) {
        // Reads in exactly the order writeToParcel writes; swapping two lines here silently swaps
        // those readings after unmarshalling.
        super(in);
        name = in.readString();
        date = in.readString();
        time = in.readString();
        temp = in.readString();
        feelsLike = in.readString();
        dewpt = in.readString();
        humidity = in.readString();
        waterTemp = in.readString();
        visibility = in.readString();
        windSpeed = in.readString();
        gustSpeed = in.readString();
        waveHt = in.readString();
        wavePd = in.readString();
        pressure = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The GeoObject fields go first because the Parcel constructor begins with super(in).
        super.writeToParcel(out, flags);
        out.writeString(name);
        out.writeString(date);
        out.writeString(time);
        out.writeString(temp);
        out.writeString(feelsLike);
        out.writeString(dewpt);
        out.writeString(humidity);
        out.writeString(waterTemp);
        out.writeString(visibility);
        out.writeString(windSpeed);
        out.writeString(gustSpeed);
        out.writeString(waveHt);
        out.writeString(wavePd);
        out.writeString(pressure);
    }

    /**
     * Used by the Parcel framework to rebuild buoys, including inside typed lists.
     */
    public static final Parcelable.Creator<Buoy> CREATOR = new Parcelable.Creator<Buoy>() {
        public Buoy createFromParcel(Parcel in) {
            return new Buoy(in);
        }

        public Buoy[] newArray(int size) {
            return new Buoy[size];
        }
    };
}
