/*
 * Turns raw English-unit numbers into display strings in the user's chosen units. Each method asks
 * the static settings for the relevant unit, converts with a fixed factor, rounds or formats, and
 * appends a suffix string from resources. Distance, height and pressure fall back to the speed
 * unit when their own unit is null. applySpeedUnits rewrites speeds found inside free text.
 * setSettings has to run before any formatting call, since all of them read settings without a
 * null check.
 */
package com.belronor.android.framework.ui.utils;

import android.content.res.Resources;

import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.HeightUnit;
import com.belronor.android.framework.settings.helpers.PressureUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.ui.settings.MapUISettings;
import com.belronor.android.weather.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats values for display in the units the user has chosen. Values come in English units
 * (Fahrenheit, miles per hour, miles, feet, inches of mercury). The units are read from
 * {@link #settings}, which the app sets through {@link #setSettings(MapUISettings)} once its
 * settings accessor exists.
 */
public class StringsHelper {

	/**
	 * These are the exact international mile and foot; the pressure factor is the standard number
	 * of millibars per inch of mercury.
	 */
	private static final double KM_PER_MILE = 1.609344;
	private static final double METERS_PER_FOOT = 0.3048;
	private static final double MB_PER_INHG = 33.8638866667;

	/**
	 * A speed in a text, e.g. "45 mph" or "12.5MPH".
	 */
	private static final Pattern SPEED_IN_TEXT_PTRN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?i:mph)");

	/**
	 * The settings that give the current units.
	 */
	protected static MapUISettings settings;

	public static void setSettings(MapUISettings uiSettings) {
		settings = uiSettings;
	}

	/**
	 * @param fahrenheit temperature in degrees Fahrenheit
	 * @return e.g. "72°F" or "22°C"
	 */
	public static String applyTemperatureUnits(Resources res, float fahrenheit) {
		if (settings.getCurrentTemperatureUnits() == TemperatureUnit.C) {
			// Worked example: 72°F gives (72 - 32) × 5 / 9 = 22.2, which rounds to 22.
			return Math.round((fahrenheit - 32f) * 5f / 9f) + res.getString(R.string.degree_c_sign);
		}
		return Math.round(fahrenheit) + res.getString(R.string.degree_f_sign);
	}

	/**
	 * @param mph speed in miles per hour
	 * @return e.g. "12 mph" or "19 km/h"
	 */
	public static String applySpeedUnitsForValue(Resources res, float mph) {
		if (isMetricSpeed()) {
			// Worked example: 12 mph × 1.609344 = 19.3, which rounds to 19.
			return Math.round(mph * KM_PER_MILE) + " " + res.getString(R.string.units_suffix_speed_kph);
		}
		return Math.round(mph) + " " + res.getString(R.string.units_suffix_speed_mph);
	}

	/**
	 * @param mph speed in miles per hour
	 */
	public static String getSpeedString(Resources res, int mph) {
		// The int is widened to float, so the result matches applySpeedUnitsForValue exactly.
		return applySpeedUnitsForValue(res, mph);
	}

	/**
	 * Rewrites every "N mph" in the text in the current speed units.
	 */
	public static String applySpeedUnits(Resources res, String text) {
		// In English units the text comes back unchanged, including forms like "12.5MPH".
		if (text == null || !isMetricSpeed()) {
			return text;
		}
		Matcher m = SPEED_IN_TEXT_PTRN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			// The group holds only digits and an optional fraction, so parseFloat cannot fail; a
			// minus sign before the number stays in the surrounding text.
			float mph = Float.parseFloat(m.group(1));
			// quoteReplacement keeps any $ or backslash in the formatted text from being read as a
			// group reference. For example, "Winds 45 mph" becomes "Winds 72" plus the km/h
			// suffix, since 45 × 1.609344 = 72.4.
			m.appendReplacement(result, Matcher.quoteReplacement(applySpeedUnitsForValue(res, mph)));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * @param miles distance in miles
	 * @return e.g. "10.0 mi" or "16.1 km"
	 */
	public static String applyDistanceUnitsForValue(Resources res, float miles) {
		DistanceUnit unit = settings.getCurrentDistanceUnits();
		// An explicit distance unit wins and null falls back to the speed unit; 10 miles gives
		// 16.09344, shown as 16.1.
		boolean metric = unit != null ? unit == DistanceUnit.KILOMETERS : isMetricSpeed();
		if (metric) {
			return formatNumber(miles * KM_PER_MILE, 1) + " " + res.getString(R.string.units_suffix_distance_km);
		}
		return formatNumber(miles, 1) + " " + res.getString(R.string.units_suffix_distance_miles);
	}

	/**
	 * @param feet height in feet
	 * @return e.g. "3.3 ft" or "1.0 m"
	 */
	public static String applyHeightUnitsForValue(Resources res, float feet) {
		HeightUnit unit = settings.getCurrentHeightUnits();
		// Worked example: 3.28 feet × 0.3048 = 1.0 meter.
		boolean metric = unit != null ? unit == HeightUnit.METERS : isMetricSpeed();
		if (metric) {
			return formatNumber(feet * METERS_PER_FOOT, 1) + " " + res.getString(R.string.units_suffix_height_meters);
		}
		return formatNumber(feet, 1) + " " + res.getString(R.string.units_suffix_height_feet);
	}

	/**
	 * @param inHg pressure in inches of mercury
	 * @return e.g. "30.01 inHg" or "1016 mb"
	 */
	public static String applyPressureUnitsForValue(Resources res, float inHg) {
		PressureUnit unit = settings.getCurrentPressureUnits();
		boolean metric = unit != null ? unit == PressureUnit.MB : isMetricSpeed();
		if (metric) {
			// Worked example: 30.01 inHg × 33.8639 = 1016.3, shown with no decimals as 1016.
			return formatNumber(inHg * MB_PER_INHG, 0) + " " + res.getString(R.string.units_suffix_pressure_mb);
		}
		return formatNumber(inHg, 2) + " " + res.getString(R.string.units_suffix_pressure_inhg);
	}

	/**
	 * Formats a latitude or longitude with the suffix of its hemisphere, e.g. "40.50N" or "73.98W".
	 *
	 * @param positiveSuffix suffix for values of 0 and above (N or E)
	 * @param negativeSuffix suffix for values below 0 (S or W)
	 */
	public static String formatMapCoordinates(String positiveSuffix, String negativeSuffix, float degrees) {
		// The sign test uses the unrounded value, so -0.001 shows as 0.00 with the negative
		// suffix.
		return formatNumber(Math.abs(degrees), 2) + (degrees < 0 ? negativeSuffix : positiveSuffix);
	}

	/**
	 * The unit of distance, height and pressure follows the speed unit when the config names none.
	 */
	private static boolean isMetricSpeed() {
		return settings.getCurrentSpeedUnits() == SpeedUnit.KPH;
	}

	private static String formatNumber(double value, int decimals) {
		// The default locale sets the decimal separator, so 16.1 may appear as 16,1.
		return String.format(Locale.getDefault(), "%." + decimals + "f", value);
	}
}
