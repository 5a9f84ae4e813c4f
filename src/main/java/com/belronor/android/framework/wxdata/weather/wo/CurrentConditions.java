/*
 * Immutable snapshot of observed current weather: paired Fahrenheit and Celsius readings plus
 * wind, pressure, sky and text fields, on top of the base icon and humidity. The public
 * constructor sets every value once and fills in missing input; after that the values are only
 * read through getters. A Parcel round trip goes through writeToParcel and then CREATOR, which
 * calls the private Parcel constructor. That constructor must read every field in the same order
 * and with the same type as writeToParcel writes it, after the base class has read its two
 * strings.
 */
package com.belronor.android.framework.wxdata.weather.wo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CurrentConditions extends AbstarctForecastData {

    private final Date reportTime;
    private final int tempF;
    private final int dewPtF;
    private final int wndSpdMph;
    /**
     * Unlike the other text fields, this one gets no default, so getWndDirDegr may return null.
     */
    private final String wndDirDegr;
    private final String wndDirCardinal;
    private final int wndGustMph;
    private final float pressure;
    private final String weather;
    private final String sky;
    private final String ceiling;
    private final float visibility;
    private final int heatIdxF;
    private final int wndChillF;
    private final String codedWeather;
    private final String enhancedWeather;
    private final String reportText;
    private final int tempC;
    private final int dewPtC;
    private final int heatIdxC;
    private final int wndChillC;

    /**
     * Create instance of Current conditions.
     * Null text values other than wndDirDegr are stored as empty strings.
     * @param iconCode - the icon code.
     * @param humidity - humidity string.
     * @param reportTime - the report time; the current time when null.
     */
    public CurrentConditions(String iconCode,
                             String humidity,
                             Date reportTime,
                             int tempF,
                             int tempC,
                             int dewPtF,
                             int dewPtC,
                             int wndSpdMph,
                             String wndDirDegr,
                             String wndDirCardinal,
                             int wndGustMph,
                             float pressure,
                             String weather,
                             String sky,
                             String ceiling,
                             float visibility,
                             int heatIdxF,
                             int heatIdxC,
                             int wndChillF,
                             int wndChillC,
                             String codedWeather,
                             String enhancedWeather,
                             String reportText)
    {
        // The base constructor runs first and applies its own defaults to the icon code and
        // humidity.
        super(iconCode, humidity);
        if (reportTime == null) {
            reportTime = new Date();
        }
        // The Date is stored as passed, not copied, so getReportTime returns the same object the
        // caller supplied.
        this.reportTime = reportTime;
        this.tempF = tempF;
        this.tempC = tempC;
        this.dewPtF = dewPtF;
        this.dewPtC = dewPtC;
        this.wndSpdMph = wndSpdMph;
        // Stored as given, null included; writeString and readString carry a null through the
        // Parcel unchanged.
        this.wndDirDegr = wndDirDegr;
        if (wndDirCardinal == null) {
            wndDirCardinal = "";
        }
        this.wndDirCardinal = wndDirCardinal;
        this.wndGustMph = wndGustMph;
        this.pressure = pressure;
        if (weather == null) {
            weather = "";
        }
        this.weather = weather;
        if (sky == null) {
            sky = "";
        }
        this.sky = sky;
        if (ceiling == null) {
            ceiling = "";
        }
        this.ceiling = ceiling;
        this.visibility = visibility;
        this.heatIdxF = heatIdxF;
        this.heatIdxC = heatIdxC;
        this.wndChillF =  wndChillF;
        this.wndChillC = wndChillC;
        if (codedWeather == null) {
            codedWeather = "";
        }
        this.codedWeather = codedWeather;

        if (enhancedWeather == null) {
            enhancedWeather = "";
        }
        this.enhancedWeather = enhancedWeather;

        if (reportText == null) {
            reportText = "";
        }
        this.reportText = reportText;
    }

    public Date getReportTime() {
        return reportTime;
    }
    public int getTempF() {
        return tempF;
    }
    public int getTempC() {
        return tempC;
    }
    public int getDewPtF() {
        return dewPtF;
    }
    public int getDewPtC() {
        return dewPtC;
    }
    public int getWndSpdMph() {
        return wndSpdMph;
    }
    public String getWndDirDegr() {
        return wndDirDegr;
    }
    public String getWndDirCardinal() {
        return wndDirCardinal;
    }
    public int getWndGustMph() {
        return wndGustMph;
    }
    public float getPressure() {
        return pressure;
    }
    public String getWeather() {
        return weather;
    }
    public String getSky() {
        return sky;
    }
    public String getCeiling() {
        return ceiling;
    }
    public float getVisibility() {
        return visibility;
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
    public String getCodedWeather() {
        return codedWeather;
    }
    public String getEnhancedWeather() {
        return enhancedWeather;
    }
    public String getReportText() {
        return reportText;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // reportTime is never null after either constructor, so it can safely be written as epoch
        // milliseconds. On the read side, new Date(long) rebuilds the same instant.
        dest.writeLong(reportTime.getTime());
        // Each temperature pair is written Fahrenheit first, then Celsius. This matches the read
        // order in the Parcel constructor, not the order in which the fields are declared.
        dest.writeInt(tempF);
        dest.writeInt(tempC);
        dest.writeInt(dewPtF);
        dest.writeInt(dewPtC);
        dest.writeInt(wndSpdMph);
        dest.writeString(wndDirDegr);
        dest.writeString(wndDirCardinal);
        dest.writeInt(wndGustMph);
        dest.writeFloat(pressure);
        dest.writeString(weather);
        dest.writeString(sky);
        dest.writeString(ceiling);
        dest.writeFloat(visibility);
        dest.writeInt(heatIdxF);
        dest.writeInt(heatIdxC);
        dest.writeInt(wndChillF);
        dest.writeInt(wndChillC);
        dest.writeString(codedWeather);
        dest.writeString(enhancedWeather);
        dest.writeString(reportText);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor, and newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<CurrentConditions> CREATOR = new Parcelable.Creator<CurrentConditions>() {
        @Override
        public CurrentConditions createFromParcel(Parcel source) {
            return new CurrentConditions(source);
        }

        @Override
        public CurrentConditions[] newArray(int size) {
            return new CurrentConditions[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: base strings, report time, then the int,
     * float and string readings interleaved as written. Adding, removing or reordering a field on
     * one side without the other shifts every later value. The public constructor's null defaults
     * are not reapplied here. Strings that were defaulted before writing still come back as empty
     * strings, and a null wndDirDegr comes back null.
     */
    private CurrentConditions(Parcel src) {
        super(src);
        this.reportTime = new Date(src.readLong());
        this.tempF = src.readInt();
        this.tempC = src.readInt();
        this.dewPtF = src.readInt();
        this.dewPtC = src.readInt();
        this.wndSpdMph = src.readInt();
        this.wndDirDegr = src.readString();
        this.wndDirCardinal = src.readString();
        this.wndGustMph = src.readInt();
        this.pressure = src.readFloat();
        this.weather = src.readString();
        this.sky = src.readString();
        this.ceiling = src.readString();
        this.visibility = src.readFloat();
        this.heatIdxF = src.readInt();
        this.heatIdxC = src.readInt();
        this.wndChillF = src.readInt();
        this.wndChillC = src.readInt();
        this.codedWeather = src.readString();
        this.enhancedWeather = src.readString();
        this.reportText = src.readString();
    }
}
