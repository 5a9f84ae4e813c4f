/*
 * Lets screens follow changes to the current and home locations, and the start, success and
 * failure of a mobile location search.
 */
package com.belronor.android.framework.wxdata.controller.helpers;

import com.belronor.android.framework.wxdata.locations.Location;

/**
 * Receives the current-location and mobile-location events of LocationManager.
 */
public interface LocationChangeListener {

	/**
	 * @param location the new current location; may be null
	 */
	void onCurrentLocationChanged(Location location);

	void onHomeLocationChanged();

	/**
	 * A search for the mobile location has started.
	 */
	void onMobileLocationPreGet(boolean isMobileSelected);

	void onMobileLocationObtained(boolean isMobileSelected);

	void onMobileLocationFailedObtain(boolean isMobileSelected);
}
