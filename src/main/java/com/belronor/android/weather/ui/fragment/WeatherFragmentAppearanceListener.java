/*
 * Contract for the activity hosting weather screens: each screen calls the appeared method when it
 * starts and the disappeared method when it stops.
 */
package com.belronor.android.weather.ui.fragment;

import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapterHolder;

/**
 * Implemented by the activity that hosts weather screens. A screen reports itself while it is
 * started, so that the activity pushes weather data to the screens that show it.
 */
public interface WeatherFragmentAppearanceListener {

    void onWeatherFragmentAppeared(WeatherViewAdapterHolder fragment);

    void onWeatherFragmentDisappeared(WeatherViewAdapterHolder fragment);
}
