/*
 * Binds the ten-day overview: one MapWeatherBarDayAdapter per day panel, built in the constructor
 * and kept in the days array. The array index is the panel number. updateView maps each 1-based
 * forecast key to index key - 1, and reset, or data that is missing or empty, clears every panel.
 * Each panel's click listener captures its own index and passes it to the navigator.
 */
package com.belronor.android.weather.ui.viewadapter.tenday;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.TenDayPanel;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.ui.utils.WxAppUiStatics;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.ui.viewadapter.weatherbar.MapWeatherBarDayAdapter;

import java.util.Map;
import java.util.SortedMap;

/**
 * Drives the ten-day overview: one panel per day, bound like the day panels of the map weather
 * bar. Clicking a day opens the ten-day details at that day.
 */
public class TenDayWeatherBarAdapter extends WeatherViewAdapter {
    private final static String TAG = TenDayWeatherBarAdapter.class.getSimpleName();

    /**
     * Fixed by the constructor; it is both the length of days and the highest forecast key that is
     * shown.
     */
    private int numberOfDays;

    /**
     * days[i] binds the view named with WEATHER_BAR_DAY_ID_PREFIX followed by i.
     */
    private MapWeatherBarDayAdapter[] days;

    /**
     * daysPanel must hold views named weather_bar_day0 up to weather_bar_day(numberOfDays - 1).
     */
    public TenDayWeatherBarAdapter( View daysPanel, TenDayPanel tenDayPanelSkin, WeatherTextPanel tempMinSkin,
            WeatherTextPanel tempMaxSkin, SimpleTextView dayOfWeekSkin, int numberOfDays, final Navigator navigator ) {
        this.numberOfDays = numberOfDays;
        days = new MapWeatherBarDayAdapter[numberOfDays];
        for( int i = 0; i < numberOfDays; i++ ) {
            // A final copy per loop pass, so each listener keeps its own index instead of the loop
            // variable.
            final int panelNumber = i;
            MapWeatherBarDayAdapter dayAdapter = new MapWeatherBarDayAdapter(
                    daysPanel.findViewById( WxAppResourceUtils.getViewId( WxAppUiStatics.WEATHER_BAR_DAY_ID_PREFIX + panelNumber, -1 ) ),
                    tenDayPanelSkin, tempMinSkin, tempMaxSkin, dayOfWeekSkin );
            // The click goes on the day adapter's root view, so the whole panel is the target.
            dayAdapter.getView().setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    Bundle params = new Bundle( 1 );
                    // The 0-based panel index, as the map weather bar passes it.
                    params.putInt( "ten_day_details_day_number", panelNumber );
                    // 1000: ten day details view
                    navigator.navigateTo( 1000, params );
                }
            } );
            days[ i ] = dayAdapter;
        }
    }

    @Override
    protected void updateView( WeatherInfo weatherInfo ) {
        SortedMap<Integer, DailyForecast> dailyForecasts = weatherInfo.getDailyForecasts();
        // Null or empty forecasts blank every panel instead of leaving stale days.
        if( dailyForecasts == null || dailyForecasts.isEmpty() ) {
            resetDayPanels();
        } else {
            // Forecast keys are 1-based: key 1 fills the first panel.
            for( Map.Entry<Integer, DailyForecast> daily: dailyForecasts.entrySet() ) {
                int dayNumber = daily.getKey();
                // Only keys 1 to numberOfDays have a panel; with 10 days, keys 0 and 11 are logged
                // in debug builds and skipped.
                if( dayNumber < 1 || dayNumber > numberOfDays ) {
                    if( WxAppConfigInfo.DEBUG ) {
                        Log.d( TAG, "updateView: day forecast outside the range: [" + dayNumber + "]" );
                    }
                    continue;
                }
                // For example, key 3 fills days[2], the third panel.
                days[ dayNumber - 1 ].updateWithData( daily.getValue() );
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        resetDayPanels();
    }

    private void resetDayPanels() {
        // Each day adapter clears its own panel.
        for( MapWeatherBarDayAdapter d: days ) {
            d.reset();
        }
    }
}
