/*
 * Builds display text for wind, temperature and weekday, choosing the units from the inherited
 * `settings` object. Every method reads the current unit setting when it is called and caches
 * nothing, so output follows a unit change at once. getDayOfWeek returns a string resource id
 * rather than text, which the caller resolves.
 */
package com.belronor.android.framework.ui.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import com.belronor.android.framework.wxdata.utils.WxAppDataStatics;
import com.belronor.android.weather.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WxAppStringsHelper extends StringsHelper
{
	
	public static String getWindString(int windSpeedMph, int windSpeedKph,
			String directionText)
	{

		String windString = null;

		// Any speed unit other than MPH or KPH leaves the result null. Example: "NW" with 10 mph
		// under MPH gives "NW 10".
		switch (settings.getCurrentSpeedUnits())
		{
		case MPH:
			windString = directionText + " " + windSpeedMph;
			break;
		case KPH:
			windString = directionText + " " + windSpeedKph;
			break;
		default:
			break;

		}

		return windString;
	}

	public static String getTemperatureString(Resources resources,
			int temp, int tempC, boolean removeFahrenheitFromText)
	{

		String temperatureString = null;

		switch (settings.getCurrentTemperatureUnits())
		{
		// The flag picks the bare degree sign over the unit-suffixed one in both the F and C
		// branches. Example: 72 with the flag set gives "72" followed by degree_sign.
		case F:
			temperatureString = String.valueOf(temp)
					+ resources.getString(removeFahrenheitFromText ? R.string.degree_sign
							: R.string.degree_f_sign);
			break;
		case C:
			temperatureString = String.valueOf(tempC)
					+ resources.getString(removeFahrenheitFromText ? R.string.degree_sign
							: R.string.degree_c_sign);
			break;
		default:
			// An unknown unit gives the no-data sign, which is read through a different package's
			// R class than the other strings.
			temperatureString = resources
					.getString(com.knbc.android.weather.R.string.no_data_sign);
			break;
		}

		return temperatureString;
	}

	public static String getCorrectPhrase(String phraseF, String phraseC)
	{
		String phrase = "";
		switch (settings.getCurrentTemperatureUnits())
		{
		case F:
			phrase = phraseF;
			break;
		case C:
			phrase = phraseC;
			break;
		// Unlike the other helpers, the fallback here is an empty string, not null.
		default:
			phrase = "";
			break;
		}
		return phrase;
	}

	public static int getDayOfWeek(Date reportDate, boolean smallCase, Resources res)
	{
		// The weekday is computed in GMT, so a report time near midnight can fall on a different
		// day than device-local time would give.
		Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeZone(WxAppDataStatics.GMT);
        calendar.setTime(reportDate);
        // DAY_OF_WEEK always yields SUNDAY through SATURDAY, so the 0 default is never returned.
        // smallCase picks the short resource, otherwise the _full one.
        int res_day = 0;
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        switch (calendarDay)
        {
        case Calendar.SUNDAY:
                res_day = smallCase ? R.string.sunday : R.string.sunday_full;
                break;
        case Calendar.MONDAY:
                res_day = smallCase ? R.string.monday : R.string.monday_full;
                break;
        case Calendar.TUESDAY:
                res_day = smallCase ? R.string.tuesday : R.string.tuesday_full;
                break;
        case Calendar.WEDNESDAY:
                res_day = smallCase ? R.string.wednesday : R.string.wednesday_full;
                break;
        case Calendar.THURSDAY:
                res_day = smallCase ? R.string.thursday : R.string.thursday_full;
                break;
        case Calendar.FRIDAY:
                res_day = smallCase ? R.string.friday : R.string.friday_full;
                break;
        case Calendar.SATURDAY:
                res_day = smallCase ? R.string.saturday : R.string.saturday_full;
                break;
        }
        
        return res_day;
	}

	public static String capitalizeFirstLetter(String str)
	{
		String result = str;
		// Null or empty input is returned unchanged. Only the first character changes, e.g.
		// "monday" becomes "Monday".
		if (!TextUtils.isEmpty(result))
		{
			char c = result.charAt(0);
			result = Character.toUpperCase(c) + result.substring(1);
		}
		return result;
	}
}
