/*
 * Prefixes for the view ids of the hourly and daily weather bar items.
 */
package com.belronor.android.framework.ui.utils;

public class WxAppUiStatics extends UiStatics
{
	public static final String WEATHER_BAR_HOUR_ID_PREFIX = "weather_bar_hour";
	public static final String WEATHER_BAR_DAY_ID_PREFIX  = "weather_bar_day";
}
