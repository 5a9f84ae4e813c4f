/*
 * Extends the shared locale and time zone with a JSON date format and a fixed fallback location.
 */
package com.belronor.android.framework.wxdata.utils;

import com.belronor.android.framework.wxdata.locations.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants of the weather app's data layer.
 */
public class WxAppDataStatics extends DataStatics {

	/** The date format of the dates stored in JSON (e.g. the saved weather alerts), in GMT. */
	public static final DateFormat JSON_DATE_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", SERVICE_LOCALE);

	static {
		// Set once when the class loads, so JSON dates are formatted and parsed in GMT whatever
		// the device's zone.
		JSON_DATE_FORMATTER.setTimeZone(GMT);
	}

	/**
	 * The location used when none of the configured default locations can be found. It is the
	 * place the map centres on when there is no location.
	 * 
	 * @return a new default {@link Location}, never null
	 */
	public static Location getDefaultLocation() {
		return new Location("02108", "Boston", 42.36, -71.06, "Massachusetts", "MA",
				"United States", "02108", null, true);
	}
}
