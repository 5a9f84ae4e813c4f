/*
 * Holds the locale and time zone the data layer's date formats are built with, as TileMap and
 * WxAppDataStatics do.
 */
package com.belronor.android.framework.wxdata.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants shared by the data layer.
 */
public class DataStatics {

	/** The locale of the numbers and dates the servers send. */
	public static final Locale SERVICE_LOCALE = Locale.US;

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
}
