/*
 * Checks how the string helpers write temperatures, wind, speed units, hourly time patterns and
 * day names. The first test reads the shipped units, then commits Celsius and km/h to the default
 * shared preferences and expects the same calls to switch values and units. The second test flips
 * the system 12/24 setting and moves the default time zone far east of GMT. The @After restores
 * the zone captured when the test was built, so later tests see the usual clock.
 */
package com.belronor.android.framework.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belronor.android.weather.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Values as the screens write them: in the units the settings choose (the shipped config's
 * Fahrenheit and mph until the user picks others) and with the device's clock setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WxAppStringsHelperTest {
    /**
     * This is captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void temperatureAndSpeedFollowTheUnitSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The caller passes both readings, 77 in Fahrenheit and 25 in Celsius, and the helper
        // picks one by the setting; the true flag drops the unit letter.
        assertEquals("77°F", WxAppStringsHelper.getTemperatureString(res, 77, 25, false));
        assertEquals("77°", WxAppStringsHelper.getTemperatureString(res, 77, 25, true));
        // The wind helper likewise picks between the two speeds, 10 mph or 16 km/h, after the
        // direction.
        assertEquals("WSW 10", WxAppStringsHelper.getWindString(10, 16, "WSW"));
        // With mph set, the text comes back unchanged.
        assertEquals("Gusts to 10 mph", StringsHelper.applySpeedUnits(res, "Gusts to 10 mph"));

        // commit writes synchronously, so the very next helper calls read the new units.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.temperature_units_pref_key), app.getString(R.string.temperature_unit_c_value))
                .putString(app.getString(R.string.speed_units_pref_key), app.getString(R.string.speed_unit_kph_value))
                .commit();
        assertEquals("25°C", WxAppStringsHelper.getTemperatureString(res, 77, 25, false));
        assertEquals("25°", WxAppStringsHelper.getTemperatureString(res, 77, 25, true));
        assertEquals("WSW 16", WxAppStringsHelper.getWindString(10, 16, "WSW"));
        // The "10 mph" inside the text is rewritten: 10 mph is about 16.09 km/h, shown as 16.
        assertEquals("Gusts to 16 km/h", StringsHelper.applySpeedUnits(res, "Gusts to 10 mph"));
        // From a Fahrenheit value alone: 77°F is (77 − 32) × 5 / 9 = 25°C.
        assertEquals("25°C", StringsHelper.applyTemperatureUnits(res, 77f));
    }

    @Test
    public void datesFollowTheClockSettingAndKeepTheReportDay() {
        Application app = RuntimeEnvironment.getApplication();
        // chooseFormat returns the first resource's pattern under a 12-hour clock and the second's
        // under 24-hour.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("h a", DateTimeHelper.chooseFormat(R.string.hourly_time_pattern, R.string.hourly_time_pattern_h24, app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("HH:mm", DateTimeHelper.chooseFormat(R.string.hourly_time_pattern, R.string.hourly_time_pattern_h24, app));

        // Report times are kept in GMT: Friday 15 June 2012, 23:30 is a Friday on any device.
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.clear();
        gmt.set(2012, Calendar.JUNE, 15, 23, 30);
        // Kiritimati is UTC+14, so this instant is Saturday 13:30 there; only a day taken in GMT
        // gives Friday.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // true asks for the short day name resource and false for the full one.
        assertEquals(R.string.friday, WxAppStringsHelper.getDayOfWeek(gmt.getTime(), true, app.getResources()));
        assertEquals(R.string.friday_full, WxAppStringsHelper.getDayOfWeek(gmt.getTime(), false, app.getResources()));
    }
}
