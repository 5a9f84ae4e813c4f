/*
 * A Location built from a device fix: it has no alias at construction, reports GPS as its search
 * way, and keeps the fix time for freshness checks.
 */
package com.belronor.android.framework.wxdata.locations;

/**
 * The location found from the device position. It keeps the time of the fix (ms since the
 * epoch) so that LocationManager can tell whether the cached fix is still fresh.
 */
public class MobileLocation extends Location {

	private final long fixTime;

	public MobileLocation(String id, String city, double latitude, double longitude,
			String stateName, String stateAbbreviation, String countryName, String zipCode,
			boolean defaultLocation, long fixTime) {
		super(id, city, latitude, longitude, stateName, stateAbbreviation, countryName, zipCode,
				null, defaultLocation);
		this.fixTime = fixTime;
		// Set here so the caller need not set the GPS search way on each mobile location.
		setSearchWay(SearchWay.GPS);
	}

	public long getFixTime() {
		return fixTime;
	}
}
