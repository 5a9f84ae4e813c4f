/*
 * Drives the main activity through its navigation to the ten-day, hourly and alert screens and
 * checks what they show for a report served by the StandInRule. Each test builds the report XML
 * with start, which puts the hourly, daily and alert fragments in their own sections after a fixed
 * current observation. It then navigates by index and waits until the loaded data has reached the
 * views before asserting anything. Lists get their rows through the Robolectric shadow before the
 * rows are read, and every tap is followed by idling the main looper so the details screen is in
 * place.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.screen;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.startWithReport;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.text;
import static com.belronor.android.weather.testutil.Master.navigate;
import static com.belronor.android.weather.testutil.Master.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;

/**
 * The forecast and alert screens, opened through the main activity's navigation, showing the
 * report the stand-in serves for the current location.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {

    /**
     * Format arguments in order: day number, icon code, high °F, low °F, day of month,
     * precipitation chance, short phrase and UV index. The Celsius fields are always zero, so
     * every expected temperature is a Fahrenheit value.
     */
    private static final String DAY = "<Day DayNum=\"%d\" IconCode=\"%d\" HiTempF=\"%d\" LoTempF=\"%d\" HiTempC=\"0\""
            + " LoTempC=\"0\" ValidDateLocal=\"6/%d/2012 7:00:00 AM\" PrecipChance=\"%d\" ShortPhrase=\"%s\""
            + " PhraseDay=\"x\" PhraseNight=\"y\" UvIdx=\"%d\" UvDescr=\"High\" Sunrise=\"05:41:00 AM\""
            + " Sunset=\"08:07:00 PM\"/>";

    /**
     * Format arguments in order: hour number, temperature °F, time of day, precipitation chance
     * and sky phrase. The date part of ValidDateLocal is fixed, so all hours built from this
     * template fall on the same day.
     */
    private static final String HOUR = "<Hour HourNum=\"%d\" IconCode=\"32\" TempF=\"%d\" TempC=\"0\""
            + " ValidDateLocal=\"6/15/2012 %s\" PrecipChance=\"%d\" WndSpdMph=\"7\" WndDirCardinal=\"WSW\""
            + " SkyShort=\"%s\"/>";

    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Expected strings such as day names, "4 PM" and "60%" are written for US formatting, so
        // the default locale is set before every test rather than taken from the machine running
        // it.
        Locale.setDefault(Locale.US);
    }

    /**
     * An empty argument yields an empty section; for example, start("", days, "") gives empty
     * HourlyForecast and Alerts elements. Callers pass whole XML fragments, and nothing here
     * escapes them.
     */
    private MasterActivity start(String hours, String days, String alerts) throws Exception {
        return startWithReport(standIn, "<CurrentObservation IconCode=\"34\" TempF=\"78\" TempC=\"26\"/>"
                + "<HourlyForecast>" + hours + "</HourlyForecast>"
                + "<DailyForecast>" + days + "</DailyForecast>"
                + "<Alerts>" + alerts + "</Alerts>");
    }

    @Test
    public void tenDayListThenDetailsOfTheTappedDay() throws Exception {
        // The first day has a high of 76 and a low of 58. The second has a high of 81, a low of
        // 60, a 60% precipitation chance and the phrase "Thunderstorms". There are no hours and no
        // alerts.
        MasterActivity activity = start("", String.format(Locale.US, DAY, 1, 34, 76, 58, 15, 10, "Mostly sunny", 8)
                + String.format(Locale.US, DAY, 2, 4, 81, 60, 16, 60, "Thunderstorms", 6), "");

        navigate(activity, 2);
        View list = screen(activity).findViewById(R.id.weather_bar_days);
        // Row ids are zero-based, so weather_bar_day1 holds the day with DayNum 2.
        View day2 = list.findViewById(R.id.weather_bar_day1);
        // The report arrives asynchronously, so the test polls until the second day's high reads
        // 81° and only then reads the other fields.
        waitUntil("the ten days", () -> "81°".equals(text(day2, R.id.weather_bar_day_temp_max)));
        assertEquals("60°", text(day2, R.id.weather_bar_day_temp_min));
        assertEquals("76°", text(list.findViewById(R.id.weather_bar_day0), R.id.weather_bar_day_temp_max));

        day2.performClick();
        ShadowLooper.idleMainLooper();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.ten_day_details_flipper);
        View shown = flipper.getCurrentView();
        // Child 1 of the flipper shows that the details open on the same day that was tapped, the
        // second one, and not on the first.
        assertEquals(1, flipper.getDisplayedChild());
        // The details screen adds the unit: the high shown as "81°" in the bar reads "81°F" here.
        assertEquals("81°F", text(shown, R.id.ten_day_details_value_high));
        assertEquals("60%", text(shown, R.id.ten_day_details_value_precip));
        // The shipped config asks for the short phrase; it starts after its label, which overlays it.
        assertEquals("Thunderstorms", text(shown, R.id.ten_day_details_value_day_phrase).trim());
        // The evening phrase view is hidden instead of being shown empty.
        assertEquals(View.GONE, shown.findViewById(R.id.ten_day_details_value_evening_phrase).getVisibility());
    }

    @Test
    public void hourlyListShowsTheHours() throws Exception {
        // Two hours of the same day: the second is at 4:00:00 PM, with 71 °F, a 20% precipitation
        // chance and the phrase "Cloudy".
        MasterActivity activity = start(String.format(Locale.US, HOUR, 1, 76, "3:00:00 PM", 5, "Sunny")
                + String.format(Locale.US, HOUR, 2, 71, "4:00:00 PM", 20, "Cloudy"), "", "");

        navigate(activity, 3);
        ListView hours = (ListView) activity.findViewById(R.id.hourly_list);
        waitUntil("the hours", () -> hours.getAdapter().getCount() == 2);
        // A Robolectric ListView has no child views until populateItems lays them out, so
        // getChildAt would return null without this call.
        shadowOf(hours).populateItems();
        View second = hours.getChildAt(1);
        assertEquals("Cloudy", text(second, R.id.hourly_item_condition));
        assertEquals("71°", text(second, R.id.hourly_item_temp));
        assertEquals("20% precip", text(second, R.id.hourly_item_precip));
        // The time "4:00:00 PM" is shown as the hour only, "4 PM".
        assertEquals("4 PM", text(second, R.id.hourly_item_hour));
        assertEquals("Friday, June 15", text(hours.getChildAt(0), R.id.hourly_item_date));
        // The date header shows only on the first row of a day; the second hour falls on the same
        // day, so its header is GONE.
        assertEquals(View.GONE, second.findViewById(R.id.hourly_item_date).getVisibility());
    }

    @Test
    public void alertsListThenDetailsOfTheTappedAlert() throws Exception {
        // The list row shows only the end, so EndTime 12:06:17:03:00:00 appears at 115 as "Jun 17
        // 3:00 AM". StartTime appears only in the "From" part of the details.
        MasterActivity activity = start("", "", "<Alert Type=\"Heat Advisory\" StartTime=\"12:06:15:18:00:00\" EndTime=\"12:06:17:03:00:00\""
                + " Headline=\"Heat Advisory until Sunday\" Bulletin=\"Drink plenty of water.\""
                + " GeographicName=\"San Fernando Valley\" CountyName=\"Los Angeles\"/>");

        navigate(activity, 4);
        ListView alerts = (ListView) activity.findViewById(R.id.alert_list);
        waitUntil("the alert", () -> alerts.getAdapter().getCount() == 1);
        shadowOf(alerts).populateItems();
        assertEquals("Heat Advisory until Sunday", text(alerts.getChildAt(0), R.id.alert_item_headline));
        assertEquals("Until Sun, Jun 17 3:00 AM", text(alerts.getChildAt(0), R.id.alert_item_time));

        shadowOf(alerts).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The headline is looked up from the decor view because the text helper takes a root view
        // and not an activity.
        assertEquals("Heat Advisory until Sunday", text(activity.getWindow().getDecorView(), R.id.alert_details_headline));
        assertEquals("San Fernando Valley", ((TextView) activity.findViewById(R.id.alert_details_area)).getText().toString());
        assertEquals("Drink plenty of water.", ((TextView) activity.findViewById(R.id.alert_details_bulletin)).getText().toString());
        // Only the start of the time text is checked, so the assertion does not depend on how the
        // end time is written in the details.
        assertTrue(((TextView) activity.findViewById(R.id.alert_details_time)).getText().toString()
                .startsWith("From Fri, Jun 15 6:00 PM until"));
    }

    @Test
    public void alertsListWithoutAlertsSaysSo() throws Exception {
        MasterActivity activity = start("", "", "");

        navigate(activity, 4);
        TextView empty = (TextView) screen(activity).findViewById(android.R.id.empty);
        // The empty view's text ends with the location's name, so only its prefix is compared. The
        // test polls because the text appears only once the report has loaded.
        waitUntil("the report", () -> empty.getText().toString().startsWith("No active alerts for "));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
