/*
 * Base for screens that display weather data through a subclass-supplied view adapter. The host
 * activity must implement WeatherFragmentAppearanceListener. The fragment reports itself to it in
 * onStart and withdraws in onStop, so data is pushed only while visible. Pushed data reaches the
 * adapter through onWeatherDataUpdated.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapterHolder;

/**
 * A screen that shows weather data. While it is started it is registered with the hosting
 * activity (a {@link WeatherFragmentAppearanceListener}), which pushes the data of the current
 * location to it.
 */
public abstract class WeatherFragment extends MapAppFragment implements WeatherViewAdapterHolder {

    private WeatherFragmentAppearanceListener appearanceListener;
    private WeatherViewAdapter weatherViewAdapter;

    /**
     * @param content the screen's content view
     * @return the adapter that binds the weather data to the content
     */
    protected abstract WeatherViewAdapter initWeatherViewAdapter(View content);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the listener,
        // so every host must.
        appearanceListener = (WeatherFragmentAppearanceListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        appearanceListener = null;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        weatherViewAdapter = initWeatherViewAdapter(content);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the activity knows which screens are currently showing.
        appearanceListener.onWeatherFragmentAppeared(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        appearanceListener.onWeatherFragmentDisappeared(this);
    }

    @Override
    public WeatherViewAdapter getWeatherViewAdapter() {
        return weatherViewAdapter;
    }

    @Override
    public void onWeatherDataUpdated(WeatherInfo weatherInfo) {
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onWeatherDataUpdated");
        // Data may be pushed before the content, and with it the adapter, has been created; such
        // updates are dropped.
        if (weatherViewAdapter != null) {
            weatherViewAdapter.update(weatherInfo);
        }
    }
}
