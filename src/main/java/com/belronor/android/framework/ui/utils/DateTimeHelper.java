/*
 * Picks between a 12-hour and a 24-hour pattern resource by the device's clock setting. The
 * callouts pass the result to SimpleDateFormat.applyPattern.
 */
package com.belronor.android.framework.ui.utils;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Date and time helpers of the UI.
 */
public class DateTimeHelper {

	/**
	 * Returns the time pattern that matches the user's 12/24-hour clock setting.
	 *
	 * @param pattern12hResId string resource of the 12-hour pattern
	 * @param pattern24hResId string resource of the 24-hour pattern
	 */
	public static String chooseFormat(int pattern12hResId, int pattern24hResId, Context context) {
		return context.getString(DateFormat.is24HourFormat(context) ? pattern24hResId : pattern12hResId);
	}
}
