/*
 * Lets the activity reach a screen's adapter and push new weather data to that screen.
 */
package com.belronor.android.weather.ui.viewadapter;

import com.belronor.android.framework.wxdata.weather.WeatherInfo;

/**
 * A screen that shows weather data through a WeatherViewAdapter. The hosting activity pushes new
 * data to the holders that are visible.
 */
public interface WeatherViewAdapterHolder {

    WeatherViewAdapter getWeatherViewAdapter();

    void onWeatherDataUpdated( WeatherInfo weatherInfo );
}
