/*
 * Holds one parsed weather response (current conditions, hourly forecasts, daily forecasts keyed
 * by day number, and alerts) and carries it between Android components as a Parcelable.
 * Package-private setters are filled by WeatherResponseParser in the same package once it has read
 * a whole document. setHourlyForecasts and setWeatherAlerts copy and sort their input, and
 * setWeatherAlerts also derives a second list of alerts that need a notification, so both alert
 * lists stay consistent only when changed through it. writeToParcel and the private Parcel
 * constructor must handle the fields in exactly the same order.
 */
package com.belronor.android.framework.wxdata.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.wxdata.utils.WxAppServiceUtils;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 
 * The class holds the Current Conditions, Hourly & Daily Forecasts and Weather Alerts.
 *
 */
public class WeatherInfo implements Parcelable {
    /**
     * Milliseconds from WxAppServiceUtils.getCurrentTimeMs(); set at construction and overwritten
     * by the parser when it finishes a document.
     */
    private long timeReceived;

    private CurrentConditions currentConditions;
    private List<HourlyForecast> hourlyForecasts;
    /**
     * Keyed by the Day element's DayNum value; a SortedMap, so iteration runs in ascending day
     * order.
     */
    private SortedMap<Integer, DailyForecast> dailyForecasts;
    private List<WeatherAlert> weatherAlerts;
    /**
     * Subset of weatherAlerts, rebuilt by every setWeatherAlerts call and never assigned anywhere
     * else.
     */
    private List<WeatherAlert> weatherAlertsWithNotificationRequired;
    private int timeZoneOffset;

    /**
     * Only the receive time is set; the object references stay null and the offset stays 0 until
     * the setters run.
     */
    public WeatherInfo() {
        timeReceived = WxAppServiceUtils.getCurrentTimeMs();
    }

    /**
     * Hourly and daily values are stored as given, without the copy and sort that the setters do;
     * alerts go through setWeatherAlerts so the notification list is built.
     */
    public WeatherInfo(long timeReceived, CurrentConditions currentConditions,
            List<HourlyForecast> hourlyForecasts, SortedMap<Integer, DailyForecast> dailyForecasts,
            List<WeatherAlert> weatherAlerts) {
        super();
        this.timeReceived = timeReceived;
        this.currentConditions = currentConditions;
        this.hourlyForecasts = hourlyForecasts;
        this.dailyForecasts = dailyForecasts;
        setWeatherAlerts(weatherAlerts);
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }

    public CurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    void setCurrentConditions(CurrentConditions currentConditions) {
        this.currentConditions = currentConditions;
    }

    public List<HourlyForecast> getHourlyForecasts() {
        return hourlyForecasts;
    }

    /**
     * Copies before sorting so the caller's list is not reordered; the order comes from
     * HourlyForecast's natural ordering. Null or empty input leaves an empty list, so the getter
     * returns non-null after this runs.
     */
    void setHourlyForecasts(List<HourlyForecast> newHourlyForecasts) {
        // sorting Array List
        if (newHourlyForecasts != null && !newHourlyForecasts.isEmpty()) {
            hourlyForecasts = new ArrayList<HourlyForecast>(newHourlyForecasts);
            Collections.sort(hourlyForecasts);
        } else {
            hourlyForecasts = new ArrayList<HourlyForecast>();
        }
    }

    public SortedMap<Integer, DailyForecast> getDailyForecasts() {
        return dailyForecasts;
    }

    /**
     * Looks up by day key, not by position: with keys 1 to 5, getDailyForecast(0) returns null.
     * Also returns null while the map is unset.
     */
    public DailyForecast getDailyForecast(int day) {
        return dailyForecasts != null ? dailyForecasts.get(day) : null;
    }

    void setDailyForecasts(SortedMap<Integer, DailyForecast> dailyForecasts) {
        this.dailyForecasts = dailyForecasts;
    }

    public List<WeatherAlert> getWeatherAlerts() {
        return weatherAlerts;
    }
    
    public List<WeatherAlert> getWeatherAlertsWithNotificationRequired() {
        return weatherAlertsWithNotificationRequired;
    }

    /**
     * Sorts a copy by WeatherAlert's natural ordering, then keeps the alerts whose raw type string
     * AlertType.requireNotification accepts. The filtered list keeps the sorted order.
     */
    void setWeatherAlerts(List<WeatherAlert> newWeatherAlerts) {
        weatherAlerts = new ArrayList<WeatherAlert>(newWeatherAlerts);
        if (weatherAlerts != null && !weatherAlerts.isEmpty()) {
            Collections.sort(weatherAlerts);
        }
        
        weatherAlertsWithNotificationRequired = new ArrayList<WeatherAlert>();
        for (WeatherAlert alert : weatherAlerts) {
            if (AlertType.requireNotification(alert.getStrType())) {
                weatherAlertsWithNotificationRequired.add(alert);
            }
        }
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;

    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: receive time, offset, current conditions, hourly list, daily count and
        // pairs, alerts. The Parcel constructor reads in this same order.
        dest.writeLong(timeReceived);
        dest.writeInt(timeZoneOffset);
        dest.writeParcelable(currentConditions, flags);
        dest.writeTypedList(hourlyForecasts);

        // The map is written as a count followed by that many day/forecast pairs, so the reader
        // knows how many pairs to read.
        dest.writeInt(dailyForecasts.size());
        for (Map.Entry<Integer, DailyForecast> e : dailyForecasts.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeParcelable(e.getValue(), flags);
        }

        dest.writeTypedList(weatherAlerts);
    }

    private WeatherInfo(Parcel src) {
        timeReceived = src.readLong();
        timeZoneOffset = src.readInt();

        // readParcelable needs a class loader that can find the concrete class it rebuilds.
        currentConditions = src.readParcelable(CurrentConditions.class.getClassLoader());
        hourlyForecasts = src.createTypedArrayList(HourlyForecast.CREATOR);

        int dailyForecastsNumber = src.readInt();
        // Rebuilt as a TreeMap, so the keys come back in ascending order whatever SortedMap the
        // sender held.
        dailyForecasts = new TreeMap<>();
        for (int i = 0; i < dailyForecastsNumber; i++) {
            Integer day = src.readInt();
            DailyForecast forecast = src.readParcelable(DailyForecast.class.getClassLoader());
            dailyForecasts.put(day, forecast);
        }

        // The setter also rebuilds the list of alerts that need a notification.
        setWeatherAlerts(src.createTypedArrayList(WeatherAlert.CREATOR));
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<WeatherInfo> CREATOR = new Parcelable.Creator<WeatherInfo>() {
        @Override
        public WeatherInfo createFromParcel(Parcel source) {
            return new WeatherInfo(source);
        }

        @Override
        public WeatherInfo[] newArray(int size) {
            return null;
        }
    };

}
