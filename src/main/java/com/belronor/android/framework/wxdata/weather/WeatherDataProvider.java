/*
 * Fetches a location's weather report as XML, retrying failed requests, and caches each result by
 * location id for a fixed time. Reads check the cache under its lock, but the network request runs
 * outside that lock. Two threads asking for the same stale location may therefore both fetch, and
 * the later put wins. Invalidation clears the cache before telling listeners, and both kinds of
 * notification go to a snapshot of the listener set taken under its own lock.
 */
package com.belronor.android.framework.wxdata.weather;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gets the weather (current conditions, hourly and daily forecasts, alerts) of a location from
 * the weather service and keeps it for a while, per location id.
 * The request URL is built like the location search one: services URL + service id + "/" +
 * "Weather/Report/" + location id.
 */
public class WeatherDataProvider {

	private static final String TAG = WeatherDataProvider.class.getSimpleName();

	/**
	 * Told when the weather shown should be requested again (data invalidated) or drawn again
	 * (units changed). Called on the thread that made the change.
	 */
	public static interface WeatherDataChangeListener {
		void onWeatherDataInvalidated();

		void onUnitConfigChanged();
	}

	private final WxAppDataSettings settings;

	private final long timeToCacheWeatherData;

	/**
	 * Entries are replaced, never removed one by one; a stale entry stays until a fetch succeeds
	 * or the whole cache is cleared.
	 */
	private final Map<String, WeatherInfo> cache = new HashMap<String, WeatherInfo>();

	/**
	 * Insertion-ordered, so listeners are told in registration order; registering the same
	 * listener twice keeps one entry.
	 */
	private final Set<WeatherDataChangeListener> listeners =
			new LinkedHashSet<WeatherDataChangeListener>();

	/**
	 * @param settings gives the services URL, the service id and the tabs
	 * @param timeToCacheWeatherData how long (ms) received data is given out without a new request
	 */
	public WeatherDataProvider(WxAppDataSettings settings, long timeToCacheWeatherData) {
		this.settings = settings;
		this.timeToCacheWeatherData = timeToCacheWeatherData;
	}

	/**
	 * Returns the cached weather of the location while it is fresh, else requests it from the
	 * server. Blocks: call it off the main thread.
	 * @return the weather, or null when the location is null or the data can't be had
	 */
	public WeatherInfo getWeatherInfoForLocation(Location location) {
		if (location == null) {
			return null;
		}
		String key = location.getId();
		synchronized (cache) {
			WeatherInfo cached = cache.get(key);
			// Fresh while age <= timeToCacheWeatherData: with 600000 ms, data received at t is
			// returned up to t + 600000 and fetched again at t + 600001.
			if (cached != null && ServiceUtils.getCurrentTimeMs() - cached.getTimeReceived()
					<= timeToCacheWeatherData) {
				if (ConfigInfo.DEBUG) Log.d(TAG, "getWeatherInfoForLocation: cached data for " + key);
				return cached;
			}
		}
		WeatherInfo info = null;
		try {
			info = loadWeatherInfo(getWeatherRequestUrl(location));
		} catch (ConnectionException e) {
			Log.e(TAG, "Failed to get weather data for " + location, e);
		} catch (XmlParseException e) {
			Log.e(TAG, "Failed to parse weather data for " + location, e);
		} catch (WrongResourceTypeException e) {
			Log.e(TAG, "Wrong weather data for " + location, e);
		}
		// A failed fetch returns null and leaves any stale entry in place.
		if (info != null) {
			synchronized (cache) {
				cache.put(key, info);
			}
		}
		return info;
	}

	/**
	 * Drops the cached data, so the next request goes to the server.
	 */
	public void invalidateWeatherData() {
		synchronized (cache) {
			cache.clear();
		}
		// Loops over a copy, so a listener may register or unregister while being notified without
		// disturbing this loop.
		for (WeatherDataChangeListener l : getListeners()) {
			l.onWeatherDataInvalidated();
		}
	}

	/**
	 * The data holds every unit, so it stays; the listeners draw it again in the new units.
	 */
	public void onUnitConfigChanged() {
		for (WeatherDataChangeListener l : getListeners()) {
			l.onUnitConfigChanged();
		}
	}

	public void registerWeatherDataChangeListener(WeatherDataChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterWeatherDataChangeListener(WeatherDataChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private WeatherDataChangeListener[] getListeners() {
		synchronized (listeners) {
			return listeners.toArray(new WeatherDataChangeListener[listeners.size()]);
		}
	}

	private String getWeatherRequestUrl(Location location) {
		// With services URL S/ and service id X, this gives S/X/Weather/Report/ followed by the
		// encoded location id.
		StringBuffer url = new StringBuffer();
		// Same prefix as the location search: the services URL carries its trailing slash.
		url.append(settings.getServicesUrl()).append(settings.getServiceId()).append("/")
				.append("Weather/Report/").append(ServiceUtils.encodeForUrl(location.getId()));
		return url.toString();
	}

	/**
	 * Up to six requests: connection and parse errors are retried, a wrong resource type is not.
	 * Each attempt parses into a new WeatherInfo, so a broken reply leaves nothing behind.
	 */
	private WeatherInfo loadWeatherInfo(String url)
			throws ConnectionException, XmlParseException, WrongResourceTypeException {
		if (ConfigInfo.DEBUG) Log.i(TAG, "Weather Request URL: " + url);
		int attempts = 0;
		while (true) {
			WeatherInfo info = new WeatherInfo();
			WeatherResponseParser parser = new WeatherResponseParser(info, settings.getTabs());
			try {
				// There is no pause between attempts: a failure loops straight into a new request
				// with a fresh parser.
				WSIServerConnector.getConnector().loadAndParseXml(url, parser, false);
				return info;
			} catch (ConnectionException e) {
				attempts++;
				processException(e, attempts);
			} catch (XmlParseException e) {
				attempts++;
				processException(e, attempts);
			}
		}
	}

	private <E extends Exception> void processException(E e, int attempt) throws E {
		// attempt counts failures: failures 1 to 5 log and loop, and the sixth is rethrown. The
		// type parameter lets the caller rethrow either checked exception under its own type.
		if (attempt > 5) {
			throw e;
		} else {
			Log.d(TAG, "Failed to get weather data from the server. Retrying...");
		}
	}
}
