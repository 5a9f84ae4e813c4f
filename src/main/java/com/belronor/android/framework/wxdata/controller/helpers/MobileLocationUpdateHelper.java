/*
 * Builds a MobileLocation from the first search hit for a device fix and reports the result
 * through the main-thread handler. The result combines the hit's city data with the fix's own
 * coordinates and time, so the shown position is the device's, not the city's.
 */
package com.belronor.android.framework.wxdata.controller.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.WxFrameworkException;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.locations.LocationSearchProvider;
import com.belronor.android.framework.wxdata.locations.MobileLocation;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;

import java.util.List;

/**
 * Turns a device position into a MobileLocation: the position is looked up with the location
 * service (search by coordinates) and the first city found is handed to the listener. The search
 * runs on the calling thread (the worker thread of GpsLocationUtilService); the listener is called
 * on the main thread, where LocationManager's listeners update the screens.
 */
public class MobileLocationUpdateHelper {

	private static final String TAG = MobileLocationUpdateHelper.class.getSimpleName();

	private final Handler mainHandler;
	private final WxAppDataSettings settings;
	private final MobileLocationUpdateListener listener;
	private final LocationSearchProvider searchProvider = new LocationSearchProvider();

	public MobileLocationUpdateHelper(Context context, WxAppDataSettings settings,
			MobileLocationUpdateListener listener) {
		// Bound to the context's main looper, so posts run on the main thread whatever thread
		// calls processGeoLocationUpdate.
		this.mainHandler = new Handler(context.getMainLooper());
		this.settings = settings;
		this.listener = listener;
	}

	/**
	 * @param loc the device position; null reports a failed search
	 */
	public void processGeoLocationUpdate(android.location.Location loc) {
		// Stays null on every failure path (no fix, no hits, or a WxFrameworkException), so the
		// listener gets null for all of them alike.
		MobileLocation mobileLocation = null;
		if (loc != null) {
			try {
				List<Location> found = searchProvider.searchLocationByCoordinates(
						loc.getLatitude(), loc.getLongitude(), settings);
				if (found != null && !found.isEmpty()) {
					Location l = found.get(0);
					// A fix time of 0 means the fix carries no time, so the current clock is used
					// instead.
					long fixTime = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
					// The city's names and id with the device's own position.
					mobileLocation = new MobileLocation(l.getId(), l.getCity(),
							loc.getLatitude(), loc.getLongitude(), l.getStateName(),
							l.getStateAbbreviation(), l.getCountryName(), l.getZipCode(),
							false, fixTime);
				} else if (ConfigInfo.DEBUG) {
					Log.d(TAG, "processGeoLocationUpdate: no location found for " + loc);
				}
			} catch (WxFrameworkException e) {
				// Logged in every build, unlike the no-hit case above, which logs only in debug.
				Log.e(TAG, "Failed to get the location for the device position", e);
			}
		}
		// A final copy is needed because the anonymous Runnable can only capture final locals.
		final MobileLocation result = mobileLocation;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onMobileLocationUpdated(result);
			}
		});
	}
}
