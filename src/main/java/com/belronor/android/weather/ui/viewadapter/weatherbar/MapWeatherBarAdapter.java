/*
 * Drives the map weather bar: a current-conditions panel plus a fixed row of day panels, each with
 * its own adapter. The constructor creates these adapters along with click listeners that navigate
 * to the current-conditions or ten-day detail screens. updateView, reached through
 * WeatherViewAdapter, passes the current conditions and each daily forecast to the matching panel.
 * The days array is filled once in initDaysPanel, and its length equals numberOfDays, which bounds
 * which forecasts are shown.
 */
package com.belronor.android.weather.ui.viewadapter.weatherbar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.settings.skins.CurrentCondition;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SimpleWeatherPanel;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.ui.utils.WxAppUiStatics;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;

import java.util.Map;
import java.util.SortedMap;

public class MapWeatherBarAdapter extends WeatherViewAdapter {
    private final static String TAG = MapWeatherBarAdapter.class.getSimpleName();

    /**
     * Number of day panels, and also the highest forecast key that gets displayed.
     */
    private int numberOfDays;

    private CurrentConditionsAdapter curCondAdapter;
    /**
     * Day adapters indexed from 0, so forecast key 1 goes to days[0].
     */
    private MapWeatherBarDayAdapter[] days;

    public MapWeatherBarAdapter( View weatherbar, CurrentCondition curCondSkin, SimpleTextView curCondTitleSkin,
            SimpleWeatherPanel weatherBarSkin, WeatherTextPanel tempMinSkin, WeatherTextPanel tempMaxSkin,
            SimpleTextView dayOfWeekSkin, int numberOfDays, final Navigator navigator ) {
        this.numberOfDays = numberOfDays;
        // The array is allocated before initDaysPanel fills it.
        days = new MapWeatherBarDayAdapter[numberOfDays];
        initCurrentConditionsAdapter( weatherbar.findViewById( R.id.cur_cond_stroke ), curCondSkin, curCondTitleSkin,
                navigator );
        initDaysPanel( weatherbar.findViewById( R.id.weather_bar_days ), weatherBarSkin, tempMinSkin, tempMaxSkin,
                dayOfWeekSkin, navigator );
    }

    private void initCurrentConditionsAdapter( View currentConditionsPanel, CurrentCondition curCondSkin,
            SimpleTextView curCondTitleSkin, final Navigator navigator ) {
        currentConditionsPanel.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // 2: current conditions view
                navigator.navigateTo( 2, null );
            }
        } );
        curCondAdapter = new CurrentConditionsAdapter( currentConditionsPanel, curCondSkin, curCondTitleSkin );
    }

    /**
     * Current conditions are updated first and separately. A null or empty forecast map resets all
     * day panels.
     */
    @Override
    protected void updateView( WeatherInfo weatherInfo ) {
        curCondAdapter.updateWithData( weatherInfo.getCurrentConditions() );
        SortedMap<Integer, DailyForecast> dailyForecasts = weatherInfo.getDailyForecasts();
        if( dailyForecasts == null || dailyForecasts.isEmpty() ) {
            resetDayPanels();
        } else {
            updateDayPanels( dailyForecasts );
        }
    }

    /**
     * Keys above numberOfDays are skipped, with a debug log. Other keys map to index key - 1: with
     * 5 panels, key 3 fills days[2] and key 7 is ignored. Panels with no entry in the map keep
     * their previous content.
     */
    private void updateDayPanels( Map<Integer, DailyForecast> dailyForecasts ) {
        for( Map.Entry<Integer, DailyForecast> daily: dailyForecasts.entrySet()) {
            int dayNumber = daily.getKey();
            if( dayNumber > numberOfDays ) {
                if( WxAppConfigInfo.DEBUG ) {
                    Log.d( TAG, "updateDayPanels: day forecast outside the range: [" + dayNumber + "]" );
                }
                continue;
            }
            days[ dayNumber - 1 ].updateWithData( daily.getValue() );
        }
    }

    /**
     * Resets the base adapter state first, then the current conditions, then all day panels.
     */
    @Override
    public void reset() {
        super.reset();
        curCondAdapter.reset();
        resetDayPanels();
    }

    private void resetDayPanels() {
        for( MapWeatherBarDayAdapter d: days ) {
            d.reset();
        }
    }

    /**
     * Each panel view is found by a resource id named from the prefix plus the zero-based index,
     * with -1 passed as the fallback id.
     */
    private void initDaysPanel( View daysPanel, SimpleWeatherPanel weatherBarSkin, WeatherTextPanel tempMinSkin,
            WeatherTextPanel tempMaxSkin, SimpleTextView dayOfWeekSkin, final Navigator navigator ) {
        for( int i = 0; i < numberOfDays; i++ ) {
        	// Copied into a final local so that the click listener captures this iteration's
        	// index.
        	final int panelNumber = i;
            MapWeatherBarDayAdapter dayAdapter = new MapWeatherBarDayAdapter(
                    daysPanel.findViewById( WxAppResourceUtils.getViewId( WxAppUiStatics.WEATHER_BAR_DAY_ID_PREFIX + panelNumber, -1 ) ),
                    weatherBarSkin, tempMinSkin, tempMaxSkin, dayOfWeekSkin );
            dayAdapter.getView().setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                	Bundle params = new Bundle( 1 );
                	// The zero-based panel index is sent as the day number, so the first panel
                	// sends 0.
                	params.putInt( "ten_day_details_day_number", panelNumber );
                	// 1000: ten day details view
                	navigator.navigateTo( 1000, params );
                }
            } );
            days[ i ] = dayAdapter;
        }
    }
}
