package com.belronor.android.framework.wxdata.controller.helpers;

import com.belronor.android.framework.wxdata.locations.MobileLocation;

/**
 * Receives the result of a mobile location search.
 */
public interface MobileLocationUpdateListener {

	/**
	 * @param location the location found for the device position, or null when the search failed
	 */
	void onMobileLocationUpdated(MobileLocation location);
}
