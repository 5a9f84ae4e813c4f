package com.belronor.android.framework.wxdata.weather.wo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Contains information about daily forecast data
 *
 */
public class DailyForecast extends AbstarctForecastData {

    /**
     * dayNum is stored as given; nothing here checks its range or ties it to validDateLocal.
     */
    private final int dayNum;
    private final int hiTempF;
    private final int loTempF;
    private final Date validDateUtc;
    private final Date validDateLocal;
    private final int precipChance;
    private final int wndSpdMph;
    private final int wndSpdKm;
    private final int wndSpdKn;
    private final int wndDirDegr;
    private final String wndDirCardinal;
    private final String shortPhrase;
    private final String phraseDayF;
    private final String phraseNightF;
    private final int uvIdx;
    private final String uvDescr;
    private final Date sunrise;
    private final Date sunset;
    private final int hiTempC;
    private final int loTempC;
    private final String phraseDayC;
    private final String phraseNightC;

    /**
     * Create Daily forecast instance
     * @param iconCode - the Icon code
     * @param humidity - the humidity
     * @param dayNum - the day num in integer
     * @param hiTempF - the Hi temp in F
     * @param loTempF - The low temp in F
     * @param validDateUtc - the date in utc
     * @param validDateLocal - the date in local
     * @param precipChance - the chance of rain
     * @param wndSpdMph - the wind speed in mph
     * @param wndSpdKm - the wind speed in km
     * @param wndSpdKn - the wind speed in knots
     * @param wndDirDegr - the wind direction in degrees
     * @param wndDirCardinal - the wind direction in letters
     * @param shortPhrase - the short phrase
     * @param phraseDayF - the phrase for the daytime
     * @param phraseNightF - the phrase for the nighttime
     * @param uvIdx - the UV index in int
     * @param uvDescr - the UV index description
     * @param sunrise - the sunrise
     * @param sunset - the sunset
     * @param hiTempC - the C hi temps
     * @param loTempC - the C lo temps
     * @param phraseDayC - the C day temp phrase
     * @param phraseNightC - the C night time phrase
     */
    public DailyForecast(String iconCode,
                         String humidity,
                         int dayNum,
                         int hiTempF,
                         int loTempF,
                         int hiTempC,
                         int loTempC,
                         Date validDateUtc,
                         Date validDateLocal,
                         int precipChance,
                         int wndSpdMph,
                         int wndSpdKm,
                         int wndSpdKn,
                         int wndDirDegr,
                         String wndDirCardinal,
                         String shortPhrase,
                         String phraseDayF,
                         String phraseNightF,
                         String phraseDayC,
                         String phraseNightC,
                         int uvIdx,
                         String uvDescr,
                         Date sunrise,
                         Date sunset)
    {
        // The base class applies the icon code and humidity defaults first.
        super(iconCode, humidity);
        // Arguments arrive as hiTempF, loTempF, hiTempC, loTempC. Adjacent int parameters of one
        // type still compile if swapped.
        this.dayNum = dayNum;
        this.hiTempF = hiTempF;
        this.loTempF = loTempF;
        this.hiTempC = hiTempC;
        this.loTempC = loTempC;
        // Each missing valid date becomes its own new Date(). A defaulted date is therefore the
        // construction moment, not the day the forecast covers.
        if (validDateUtc == null) {
            validDateUtc = new Date();
        }
        this.validDateUtc = validDateUtc;
        if (validDateLocal == null) {
            validDateLocal = new Date();
        }
        this.validDateLocal = validDateLocal;
        // precipChance is kept as passed; no range is enforced.
        this.precipChance = precipChance;
        this.wndSpdMph = wndSpdMph;
        this.wndSpdKm = wndSpdKm;
        this.wndSpdKn = wndSpdKn;
        this.wndDirDegr = wndDirDegr;
        // wndDirCardinal is stored as given, null included; writeString carries a null through the
        // parcel.
        this.wndDirCardinal = wndDirCardinal;
        // Every phrase string and uvDescr becomes empty when null, so instances built here hold
        // non-null text for them.
        if (shortPhrase == null) {
            shortPhrase = "";
        }
        this.shortPhrase = shortPhrase;
        if (phraseDayF == null) {
            phraseDayF = "";
        }
        this.phraseDayF = phraseDayF;
        if (phraseNightF == null) {
            phraseNightF = "";
        }
        this.phraseNightF = phraseNightF;
        if (phraseDayC == null) {
            phraseDayC = "";
        }
        this.phraseDayC = phraseDayC;
        if (phraseNightC == null) {
            phraseNightC = "";
        }
        this.phraseNightC = phraseNightC;
        this.uvIdx = uvIdx;
        if (uvDescr == null) {
            uvDescr = "";
        }
        this.uvDescr = uvDescr;
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public int getDayNum() {
        return dayNum;
    }

    public int getHiTempF() {
        return hiTempF;
    }

    public int getLoTempF() {
        return loTempF;
    }

    public int getHiTempC() {
        return hiTempC;
    }

    public int getLoTempC() {
        return loTempC;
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

    public String getShortPhrase() {
        return shortPhrase;
    }

    public String getPhraseDayF() {
        return phraseDayF;
    }

    public String getPhraseNightF() {
        return phraseNightF;
    }

    public String getPhraseDayC() {
        return phraseDayC;
    }

    public String getPhraseNightC() {
        return phraseNightC;
    }

    public int getUvIdx() {
        return uvIdx;
    }

    public String getUvDescr() {
        return uvDescr;
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, then this class's fields in the exact order the Parcel constructor
        // reads them. Inserting or reordering a write shifts every later read.
        super.writeToParcel(dest, flags);
        dest.writeInt(dayNum);
        dest.writeInt(hiTempF);
        dest.writeInt(loTempF);
        dest.writeInt(hiTempC);
        dest.writeInt(loTempC);
        // Valid dates are written as epoch milliseconds with writeLong and rebuilt with new
        // Date(long). Sunrise and sunset may be null, so they are written as Serializable.
        dest.writeLong(validDateUtc.getTime());
        dest.writeLong(validDateLocal.getTime());
        dest.writeInt(precipChance);
        dest.writeInt(wndSpdMph);
        dest.writeInt(wndSpdKm);
        dest.writeInt(wndSpdKn);
        // wndDirDegr is an int here, unlike the String in CurrentConditions, so it uses writeInt.
        dest.writeInt(wndDirDegr);
        dest.writeString(wndDirCardinal);
        dest.writeString(shortPhrase);
        dest.writeString(phraseDayF);
        dest.writeString(phraseNightF);
        dest.writeString(phraseDayC);
        dest.writeString(phraseNightC);
        dest.writeInt(uvIdx);
        dest.writeString(uvDescr);
        dest.writeSerializable(sunrise);
        dest.writeSerializable(sunset);
    }

    /**
     * Creator required by Parcelable; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<DailyForecast> CREATOR =
            new Parcelable.Creator<DailyForecast>() {

                @Override
                public DailyForecast createFromParcel(Parcel source) {
                    return new DailyForecast(source);
                }

                @Override
                public DailyForecast[] newArray(int size) {
                    return new DailyForecast[size];
                }
            };

    /**
     * Bypasses the public constructor, so no null-to-empty or date defaults are applied on read.
     * Values come back exactly as written.
     */
    private DailyForecast(Parcel src) {
        super(src);
        // Each read here mirrors one write in writeToParcel at the same position and with the same
        // type.
        this.dayNum = src.readInt();
        this.hiTempF = src.readInt();
        this.loTempF = src.readInt();
        this.hiTempC = src.readInt();
        this.loTempC = src.readInt();
        this.validDateUtc = new Date(src.readLong());
        this.validDateLocal = new Date(src.readLong());
        this.precipChance = src.readInt();
        this.wndSpdMph = src.readInt();
        this.wndSpdKm = src.readInt();
        this.wndSpdKn = src.readInt();
        this.wndDirDegr = src.readInt();
        this.wndDirCardinal = src.readString();
        this.shortPhrase = src.readString();
        this.phraseDayF = src.readString();
        this.phraseNightF = src.readString();
        this.phraseDayC = src.readString();
        this.phraseNightC = src.readString();
        this.uvIdx = src.readInt();
        this.uvDescr = src.readString();
        this.sunrise = (Date) src.readSerializable();
        this.sunset = (Date) src.readSerializable();
    }
}
