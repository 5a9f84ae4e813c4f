/*
 * Converts optional strings from XML into numbers, booleans and dates, trimming surrounding
 * whitespace first and falling back to the caller's default instead of throwing.
 */
package com.belronor.android.framework.wxdata.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Conversions of the text values read from XML. A missing or malformed value gives the default.
 */
public class ParserUtils {

	public static int intValue(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// " 42 " gives 42, while "4.2" or "abc" throws NumberFormatException and gives the
			// default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float floatValue(String value, float defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return true for "true" (any case) or "1", false otherwise (also for null)
	 */
	public static boolean getBooleanValue(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	/**
	 * @return the parsed date, or null when the value is missing or does not match the format
	 */
	public static Date dateValue(String value, DateFormat format) {
		if (value == null) {
			return null;
		}
		try {
			// A DateFormat is not thread-safe and may be a shared static such as
			// JSON_DATE_FORMATTER, so parsing locks the format itself.
			synchronized (format) {
				return format.parse(value.trim());
			}
		} catch (ParseException e) {
			return null;
		}
	}
}
