/*
 * A SAX handler that turns an XML weather response into a WeatherInfo. startElement switches on
 * each element's local name. City sets the time-zone offset, and CurrentObservation builds the
 * current conditions, a later one replacing an earlier one. Each Hour and Alert is appended to a
 * list, and each Day is stored under its DayNum. Error starts collecting text, which characters
 * gathers and endElement logs; parsing goes on. Nothing reaches the WeatherInfo until endDocument
 * hands over everything collected, so the target is populated only after a complete parse.
 */
package com.belronor.android.framework.wxdata.weather;

import static com.belronor.android.framework.wxdata.utils.WxAppParserUtils.dateValue;
import static com.belronor.android.framework.wxdata.utils.WxAppParserUtils.floatValue;
import static com.belronor.android.framework.wxdata.utils.WxAppParserUtils.intValue;
import static com.belronor.android.framework.wxdata.utils.WxAppParserUtils.stringValue;

import android.util.Log;

import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.wxdata.utils.WxAppDataStatics;
import com.belronor.android.framework.wxdata.utils.WxAppServiceUtils;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * The class represent weather response parser
 *
 */
public class WeatherResponseParser extends DefaultHandler {
    /**
     * Log tag used when an Error element's text is reported.
     */
    private static final String TAG = WeatherResponseParser.class.getSimpleName();

    // Elements
    public static final String E_CITY = "City";
    /**
     * Compared against localName, which SAX fills in when the parser is namespace-aware.
     */
    public static final String E_CURRENT_OBSERVATION = "CurrentObservation";
    public static final String E_HOUR = "Hour";
    public static final String E_DAY = "Day";
    public static final String E_ALERT = "Alert";
    public static final String E_ERROR = "Error";

    // City attributes
    public static final String A_TIME_ZONE = "TimeZone";
    /**
     * Read from Alert elements in startElement, not from City.
     */
    public static final String A_GEOGRAPHIC_NAME = "GeographicName";

    // Current Observation attributes
    public static final String A_ICON_CODE = "IconCode";
    /**
     * Several attribute names have the same value across groups, so TempF, TempC, IconCode and
     * others are read from whichever element is current.
     */
    public static final String A_REL_HUMIDITY = "RelHumidity";
    public static final String A_REPORT_TIME = "ReportTime";
    public static final String A_TEMPF = "TempF";
    public static final String A_TEMPC = "TempC";
    public static final String A_DEW_PT_F = "DewPtF";
    public static final String A_DEW_PT_C = "DewPtC";
    public static final String A_WND_SPD_MPH = "WndSpdMph";
    public static final String A_WND_DIR_DEGR = "WndDirDegr";
    public static final String A_WND_DIR_CARDINAL = "WndDirCardinal";
    public static final String A_WND_GUST_MPH = "WndGustMph";
    public static final String A_PRESSURE = "Pressure";
    public static final String A_SKY = "Sky";
    public static final String A_WEATHER = "Weather";
    public static final String A_CEILING = "Ceiling";
    public static final String A_VISIBILITY = "Visibility";
    public static final String A_HEAT_IDX_F = "HeatIdxF";
    public static final String A_HEAT_IDX_C = "HeatIdxC";
    public static final String A_WND_CHILL_F = "WndChillF";
    public static final String A_WND_CHILL_C = "WndChillC";
    public static final String A_CODED_WEATHER = "CodedWeather";
    public static final String A_ENHANCED_WEATHER = "EnhancedWeather";
    public static final String A_REPORT_TEXT = "ReportText";

    // Day & Hour attributes
    public static final String A_VALID_DATE_UTC = "ValidDateUtc";
    /**
     * In startElement both ValidDateUtc and ValidDateLocal are parsed with
     * VALID_DATE_AS_GMT_FORMAT.
     */
    public static final String A_VALID_DATE_LOCAL = "ValidDateLocal";
    public static final String A_PRECIP_CHANCE = "PrecipChance";
    public static final String A_WND_SPD_KN = "WndSpdKn";
    public static final String A_WND_SPD_KM = "WndSpdKm";
    public static final String A_VISIBILITY_MI = "VisibilityMi";
    public static final String A_VISIBILITY_KM = "VisibilityKm";
    /**
     * Read only for Hour elements.
     */
    public static final String A_SKY_DESCRIPTION = "SkyShort";
    

    // Hour attributes
    public static final String A_HOUR_NUM = "HourNum";

    // Day attributes
    public static final String A_DAY_NUM = "DayNum";
    public static final String A_HI_TEMP_F = "HiTempF";
    public static final String A_HI_TEMP_C = "HiTempC";
    public static final String A_LO_TEMP_F = "LoTempF";
    public static final String A_LO_TEMP_C = "LoTempC";
    public static final String A_SHORT_PHRASE = "ShortPhrase";
    /**
     * The _F names map to PhraseDay and PhraseNight, whose values carry no F suffix; only the C
     * variants do.
     */
    public static final String A_PHRASE_DAY_F = "PhraseDay";
    public static final String A_PHRASE_DAY_C = "PhraseDayC";
    public static final String A_PHRASE_NIGHT_F = "PhraseNight";
    public static final String A_PHRASE_NIGHT_C = "PhraseNightC";
    public static final String A_UV_IDX = "UvIdx";
    public static final String A_UV_DESCR = "UvDescr";
    public static final String A_SUNRISE = "Sunrise";
    public static final String A_SUNSET = "Sunset";
    /**
     * Same string value as A_TEMPF, and likewise A_TEMP_C equals A_TEMPC.
     */
    public static final String A_TEMP_F = "TempF";
    public static final String A_TEMP_C = "TempC";

    // Alert attributes
    public static final String A_TYPE = "Type";
    /**
     * Both alert times are parsed with ALERT_TIME_FORMAT.
     */
    public static final String A_START_TIME = "StartTime";
    public static final String A_END_TIME = "EndTime";
    public static final String A_HEADLINE = "Headline";
    public static final String A_BULLETIN = "Bulletin";
    public static final String A_COUNTY_NAME = "CountyName";

    /**
     * One-letter M, d, h and m fields accept one or two digits; h is the 12-hour clock, resolved
     * by the a marker written in SERVICE_LOCALE. Its zone is set to GMT in the static block.
     */
    static final DateFormat VALID_DATE_AS_GMT_FORMAT = new SimpleDateFormat(
            "M/d/yyyy h:m:ss a", WxAppDataStatics.SERVICE_LOCALE);

    /**
     * Same pattern as VALID_DATE_AS_GMT_FORMAT, but the static block sets no zone on it, so report
     * times are parsed in the JVM's default time zone.
     */
    static final DateFormat REPORT_DATE_FORMAT = new SimpleDateFormat(
            "M/d/yyyy h:m:ss a", WxAppDataStatics.SERVICE_LOCALE);

    /**
     * Two-digit year and 24-hour clock, colon separated; parsed as GMT.
     */
    static final DateFormat ALERT_TIME_FORMAT = new SimpleDateFormat(
            "yy:MM:dd:HH:mm:ss", WxAppDataStatics.SERVICE_LOCALE);

    /**
     * Holds no date fields, so "06:42:10 AM" parses to 06:42:10 GMT on the epoch day; only the
     * time of day carries meaning.
     */
    static final DateFormat RISE_SET_TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a",
            WxAppDataStatics.SERVICE_LOCALE);

    static {
        // SimpleDateFormat parses in the default time zone unless one is set, so these zones must
        // be in place before the first parse.
        ALERT_TIME_FORMAT.setTimeZone(WxAppDataStatics.GMT);
        VALID_DATE_AS_GMT_FORMAT.setTimeZone(WxAppDataStatics.GMT);
        RISE_SET_TIME_FORMAT.setTimeZone(WxAppDataStatics.GMT);
    }

    /**
     * Written to only in endDocument.
     */
    private final WeatherInfo info;

    private CurrentConditions currentConditions;
    /**
     * Kept in document order here; setHourlyForecasts sorts a copy later.
     */
    private ArrayList<HourlyForecast> hourlyForecats = new ArrayList<HourlyForecast>();
    /**
     * A repeated DayNum replaces the earlier Day, and a Day without DayNum is stored under 0.
     */
    private SortedMap<Integer, DailyForecast> dailyForecasts = new TreeMap<Integer, DailyForecast>();
    private ArrayList<WeatherAlert> weatherAlerts = new ArrayList<WeatherAlert>();

    /**
     * Stays 0 when there is no City element or it lacks TimeZone.
     */
    private int timeZoneOffset;

    /**
     * True only between an Error start tag and its end tag, so characters collects text for that
     * span alone.
     */
    private boolean isInErrorMessage;
    private StringBuffer errorMessage;

    /**
     * A null info is rejected here, so the failure shows at construction rather than later in
     * endDocument.
     */
    public WeatherResponseParser(WeatherInfo info, Tabs tabs) throws NullPointerException {
        super();
        if (info == null) {
            throw new NullPointerException();
        }
        this.info = info;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // currentConditions stays null if the document had no CurrentObservation. The daily map is
        // handed over by reference, while the hourly and alert lists are copied and sorted by
        // their setters.
        info.setCurrentConditions(currentConditions);
        info.setHourlyForecasts(hourlyForecats);
        info.setDailyForecasts(dailyForecasts);
        info.setWeatherAlerts(weatherAlerts);
        // The receive time becomes the moment parsing finished, replacing the constructor's stamp.
        info.setTimeReceived(WxAppServiceUtils.getCurrentTimeMs());
        info.setTimeZoneOffset(timeZoneOffset);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (E_CITY.equals(localName)) {
            // Missing TimeZone falls back to 0.
            timeZoneOffset = intValue(attributes, A_TIME_ZONE, 0);
        } else if (E_CURRENT_OBSERVATION.equals(localName)) {

            // Each missing numeric attribute becomes its default of 0, so a real 0 reading cannot
            // be told from an absent one. Visibility's int default 0 is widened to float.
            currentConditions = new CurrentConditions(stringValue(attributes, A_ICON_CODE),
                    stringValue(attributes, A_REL_HUMIDITY),
                    dateValue(attributes, A_REPORT_TIME, REPORT_DATE_FORMAT),
                    intValue(attributes, A_TEMPF, 0), intValue(attributes,
                            A_TEMPC, 0),
                    intValue(attributes, A_DEW_PT_F, 0), intValue(attributes,
                            A_DEW_PT_C, 0),
                    intValue(attributes, A_WND_SPD_MPH, 0),
                    stringValue(attributes, A_WND_DIR_DEGR),
                    stringValue(attributes, A_WND_DIR_CARDINAL),
                    intValue(attributes, A_WND_GUST_MPH, 0),
                    floatValue(attributes, A_PRESSURE, 0f),
                    stringValue(attributes, A_WEATHER),
                    stringValue(attributes, A_SKY),
                    stringValue(attributes, A_CEILING),
                    floatValue(attributes, A_VISIBILITY, 0),
                    intValue(attributes, A_HEAT_IDX_F, 0), intValue(attributes,
                            A_HEAT_IDX_C, 0),
                    intValue(attributes, A_WND_CHILL_F, 0), intValue(attributes,
                            A_WND_CHILL_C, 0),
                    stringValue(attributes, A_CODED_WEATHER),
                    stringValue(attributes, A_ENHANCED_WEATHER),
                    stringValue(attributes, A_REPORT_TEXT));

        } else if (E_HOUR.equals(localName)) {

            // Builds one forecast per Hour element and appends it; the hour's position comes from
            // HourNum, not document order, once sorting runs.
            HourlyForecast hourlyForecast = new HourlyForecast(
                    stringValue(attributes, A_ICON_CODE),
                    stringValue(attributes, A_REL_HUMIDITY),
                    dateValue(attributes, A_REPORT_TIME, REPORT_DATE_FORMAT),
                    intValue(attributes, A_HOUR_NUM, 0),
                    intValue(attributes, A_TEMPF, 0),
                    intValue(attributes, A_TEMPC, 0),
                    dateValue(attributes, A_VALID_DATE_UTC, VALID_DATE_AS_GMT_FORMAT),
                    dateValue(attributes, A_VALID_DATE_LOCAL, VALID_DATE_AS_GMT_FORMAT),
                    intValue(attributes, A_PRECIP_CHANCE, 0),
                    intValue(attributes, A_WND_SPD_MPH, 0),
                    intValue(attributes, A_WND_SPD_KM, 0),
                    intValue(attributes, A_WND_SPD_KN, 0),
                    intValue(attributes, A_WND_DIR_DEGR, 0),
                    stringValue(attributes, A_WND_DIR_CARDINAL),
                    intValue(attributes, A_HEAT_IDX_F, 0),
                    intValue(attributes, A_HEAT_IDX_C, 0),
                    intValue(attributes, A_WND_CHILL_F, 0),
                    intValue(attributes, A_WND_CHILL_C, 0),
                    intValue(attributes, A_VISIBILITY_MI, 0),
                    intValue(attributes, A_VISIBILITY_KM, 0),
                    intValue(attributes, A_DEW_PT_F, 0),
                    intValue(attributes, A_DEW_PT_C, 0),
                    stringValue(attributes, A_SKY_DESCRIPTION)
                    );

            hourlyForecats.add(hourlyForecast);
        } else if (E_DAY.equals(localName)) {

            // Read once so the same value serves both as the forecast's day field and as the map
            // key.
            int day = intValue(attributes, A_DAY_NUM, 0);
            DailyForecast forecast = new DailyForecast(
                    stringValue(attributes, A_ICON_CODE),
                    stringValue(attributes, A_REL_HUMIDITY),
                    day,
                    intValue(attributes, A_HI_TEMP_F, 0),
                    intValue(attributes, A_LO_TEMP_F, 0),
                    intValue(attributes, A_HI_TEMP_C, 0),
                    intValue(attributes, A_LO_TEMP_C, 0),
                    dateValue(attributes, A_VALID_DATE_UTC, VALID_DATE_AS_GMT_FORMAT),
                    dateValue(attributes, A_VALID_DATE_LOCAL, VALID_DATE_AS_GMT_FORMAT),
                    intValue(attributes, A_PRECIP_CHANCE, 0),
                    intValue(attributes, A_WND_SPD_MPH, 0),
                    intValue(attributes, A_WND_SPD_KM, 0),
                    intValue(attributes, A_WND_SPD_KN, 0),
                    intValue(attributes, A_WND_DIR_DEGR, 0),
                    stringValue(attributes, A_WND_DIR_CARDINAL),
                    stringValue(attributes, A_SHORT_PHRASE),
                    stringValue(attributes, A_PHRASE_DAY_F),
                    stringValue(attributes, A_PHRASE_NIGHT_F),
                    stringValue(attributes, A_PHRASE_DAY_C),
                    stringValue(attributes, A_PHRASE_NIGHT_C),
                    intValue(attributes, A_UV_IDX, 0), stringValue(attributes, A_UV_DESCR),
                    dateValue(attributes, A_SUNRISE, RISE_SET_TIME_FORMAT),
                    dateValue(attributes, A_SUNSET, RISE_SET_TIME_FORMAT));

            dailyForecasts.put(day, forecast);
        } else if (E_ALERT.equals(localName)) {

            // The raw type string is kept beside the resolved AlertType, because WeatherInfo
            // filters notification alerts by the string.
            String strType = stringValue(attributes, A_TYPE);
            AlertType type = AlertType.getTypeFromString(strType);
            WeatherAlert alert = new WeatherAlert(
                    type,
                    strType,
                    dateValue(attributes, A_START_TIME, ALERT_TIME_FORMAT),
                    dateValue(attributes, A_END_TIME, ALERT_TIME_FORMAT),
                    stringValue(attributes, A_HEADLINE), stringValue(attributes, A_BULLETIN),
                    stringValue(attributes, A_GEOGRAPHIC_NAME),
                    stringValue(attributes, A_COUNTY_NAME));

            weatherAlerts.add(alert);
        } else if (E_ERROR.equals(localName)) {

            // A fresh buffer for each Error element, so text from an earlier Error is not carried
            // over.
            isInErrorMessage = true;
            errorMessage = new StringBuffer();

        }

    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // errorMessage is non-null here because startElement created it for this same Error
        // element.
        if (E_ERROR.equals(localName)) {
            isInErrorMessage = false;
            Log.e(TAG, "Error Message: " + errorMessage.toString());
        }

        super.endElement(uri, localName, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node over several characters calls, so chunks are appended rather
        // than assigned.
        if (isInErrorMessage) {
            errorMessage.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }

}
