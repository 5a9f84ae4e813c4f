/*
 * Extends ParserUtils with overloads that read a SAX attribute by local name and pass its text to
 * the matching conversion, and adds RFC 822 dates for RSS and RGB colours built from three channel
 * texts.
 */
package com.belronor.android.framework.wxdata.utils;

import android.graphics.Color;

import org.xml.sax.Attributes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions of the values read from XML attributes and texts. Attributes are looked up
 * without a namespace. A missing or malformed value gives the default.
 */
public class WxAppParserUtils extends ParserUtils {

	/** The RFC 822 date forms of RSS pubDate: with and without the day name and the seconds. */
	private static final String[] RFC822_DATE_PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm zzz"
	};

	public static String stringValue(Attributes attributes, String name) {
		// An empty namespace URI matches attributes written without a prefix; a missing attribute
		// gives null, which the conversions turn into their defaults.
		return attributes.getValue("", name);
	}

	public static int intValue(Attributes attributes, String name, int defaultValue) {
		return intValue(stringValue(attributes, name), defaultValue);
	}

	public static float floatValue(Attributes attributes, String name, float defaultValue) {
		return floatValue(stringValue(attributes, name), defaultValue);
	}

	public static long longValue(Attributes attributes, String name, long defaultValue) {
		return longValue(stringValue(attributes, name), defaultValue);
	}

	public static boolean booleanValue(Attributes attributes, String name) {
		return booleanValue(stringValue(attributes, name));
	}

	public static Date dateValue(Attributes attributes, String name, DateFormat format) {
		return dateValue(stringValue(attributes, name), format);
	}

	public static long longValue(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return true for "true" (any case) or "1", false otherwise (also for null)
	 */
	public static boolean booleanValue(String value) {
		return getBooleanValue(value);
	}

	/**
	 * Parses an RFC 822 date such as "Tue, 10 Jun 2003 04:00:00 GMT" or "10 Jun 2003 04:00 -0400".
	 * 
	 * @return the date, or null when the value is missing or not an RFC 822 date
	 */
	public static Date dateValueRFC822(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// The patterns are tried in order, each with a new SimpleDateFormat, so no shared format
		// needs locking. "10 Jun 2003 04:00 -0400" fails the first three, lacking a day name or
		// the seconds, and is read by the last.
		for (String pattern : RFC822_DATE_PATTERNS) {
			try {
				// The US locale lets day and month names such as "Tue" and "Jun" parse whatever
				// the device language.
				return new SimpleDateFormat(pattern, DataStatics.SERVICE_LOCALE).parse(v);
			} catch (ParseException e) {
				// tries the next form
			}
		}
		return null;
	}

	/**
	 * @return the opaque colour of the three channels; a missing or malformed channel is 0 and
	 *         the values are clamped to 0..255
	 */
	public static int colorValue(String red, String green, String blue) {
		return Color.rgb(channelValue(red), channelValue(green), channelValue(blue));
	}

	private static int channelValue(String value) {
		// Channels are clamped after parsing: "300" gives 255, "-5" gives 0, and an unreadable
		// channel gives 0.
		return Math.max(0, Math.min(255, intValue(value, 0)));
	}
}
