/*
 * Builds the app's weather data provider, polls provider and location manager once, in its
 * constructor, from the WeatherApp's settings accessor, then hands out the same instances through
 * its getters.
 */
package com.belronor.android.weather.utils;

import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.weather.WeatherDataProvider;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

/**
 * The data layer of the app: the location manager, the weather data provider and the polls
 * provider, built once from the app's settings and shared by the screens, the widgets and the
 * services.
 */
public class WxAppDataLayerAccessor {

	/**
	 * A mobile location fix younger than this is used without a new search.
	 */
	private static final long TIME_TO_CACHE_MOBILE_LOCATION = 30 * 60 * 1000L;

	/**
	 * Weather data younger than this is given out without a new request.
	 */
	private static final long TIME_TO_CACHE_WEATHER_DATA = 15 * 60 * 1000L;

	/**
	 * Final and set only in the constructor, so every caller gets the same instances for the life
	 * of this object.
	 */
	private final LocationManager locationManager;
	private final WeatherDataProvider weatherDataProvider;
	private final PollsDataProvider pollsDataProvider;

	/**
	 * The app's settings accessor and init guardian must be ready: the location manager starts
	 * loading the stored (or default) locations at once.
	 */
	public WxAppDataLayerAccessor(WeatherApp weatherApp) {
		WxAppSettingsAccessor settings = weatherApp.getSettingsAccessor();
		// Gets the settings and the cache age: 15 * 60 * 1000 = 900,000 ms.
		weatherDataProvider = new WeatherDataProvider(settings, TIME_TO_CACHE_WEATHER_DATA);
		// The poll answers are sent with this id, which identifies the device to the poll server.
		String deviceId = Settings.Secure.getString(weatherApp.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Built whether or not polls are configured; getPollsDataProvider states when it must not
		// be started.
		pollsDataProvider = new PollsDataProvider(weatherApp, deviceId, settings.getPollsSettings());
		// Created last and reads the default shared preferences; its mobile-fix age is 30 * 60 *
		// 1000 = 1,800,000 ms.
		locationManager = new LocationManager(weatherApp,
				PreferenceManager.getDefaultSharedPreferences(weatherApp), settings,
				TIME_TO_CACHE_MOBILE_LOCATION);
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public WeatherDataProvider getWeatherDataProvider() {
		return weatherDataProvider;
	}

	/**
	 * Never null. Without poll settings in the config the polls feature is off, and the provider
	 * must not be started (initPollsPolling).
	 */
	public PollsDataProvider getPollsDataProvider() {
		return pollsDataProvider;
	}
}
