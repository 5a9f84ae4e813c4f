/*
 * Feeds one fixed report through WSIServerConnector.loadAndParseXml, with a WeatherResponseParser
 * writing into a fresh WeatherInfo. It then checks current conditions, the ordering of hours and
 * days, and sunrise times read as GMT. It also checks how alerts are typed, sorted and filtered
 * for notifications. Last, it checks that WeatherApp stores the top alert it was given.
 */
package com.belronor.android.framework.wxdata.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

/**
 * The weather report read from the server into a WeatherInfo, as the weather data provider does.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherResponseParserTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Hours and days appear out of order, WndSpdMph is the word "calm", and five alerts mix
     * warnings, an advisory, a statement and a "Warning Update" with distinct start times.
     */
    private static final String REPORT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<WeatherReport xmlns=\"urn:weather-report\">\n"
            + " <City GeographicName=\"Burbank\" TimeZone=\"-8\">\n"
            + "  <CurrentObservation IconCode=\"32\" TempF=\"72\" TempC=\"22\" WndSpdMph=\"calm\""
            + "   WndDirCardinal=\"NW\" Pressure=\"29.92\" Sky=\"Clear\"/>\n"
            + "  <Hour HourNum=\"2\" TempF=\"70\" ValidDateLocal=\"6/1/2024 2:00:00 PM\"/>\n"
            + "  <Hour HourNum=\"1\" TempF=\"71\" ValidDateLocal=\"6/1/2024 1:00:00 PM\"/>\n"
            + "  <Day DayNum=\"2\" HiTempF=\"80\" LoTempF=\"60\"/>\n"
            + "  <Day DayNum=\"1\" HiTempF=\"78\" LoTempF=\"58\" Sunrise=\"05:42:00 AM\"/>\n"
            + "  <Alert Type=\"Flood Advisory\" StartTime=\"24:06:01:09:00:00\" Headline=\"flood\"/>\n"
            + "  <Alert Type=\"Tornado Warning\" StartTime=\"24:06:01:12:00:00\" Headline=\"tornado\"/>\n"
            + "  <Alert Type=\"Special Weather Statement\" StartTime=\"24:06:01:08:00:00\" Headline=\"statement\"/>\n"
            + "  <Alert Type=\"Severe Thunderstorm Warning\" StartTime=\"24:06:01:11:00:00\" Headline=\"storm\"/>\n"
            + "  <Alert Type=\"Tornado Warning Update\" StartTime=\"24:06:01:13:00:00\" Headline=\"update\"/>\n"
            + "  <Error>partial data</Error>\n"
            + " </City>\n"
            + "</WeatherReport>\n";

    @Test
    public void readsTheReportIntoWeatherInfo() throws Exception {
        standIn.put("weather/report.xml", REPORT);
        String url = "http://localhost:" + StandInRule.PORT + "/weather/report.xml";
        WeatherInfo info = new WeatherInfo();
        // The assertions that follow read info directly after this call, so the parse has finished
        // by the time it returns.
        WSIServerConnector.getConnector().loadAndParseXml(url, new WeatherResponseParser(info, null), false);

        assertEquals(-8, info.getTimeZoneOffset());
        CurrentConditions now = info.getCurrentConditions();
        assertEquals(72, now.getTempF());
        assertEquals(22, now.getTempC());
        assertEquals(0, now.getWndSpdMph()); // "calm" is not a number
        assertEquals(29.92f, now.getPressure(), 0.001f);
        assertEquals("NW", now.getWndDirCardinal());

        // hours in time order, days by number
        List<Integer> hours = new ArrayList<Integer>();
        for (HourlyForecast h : info.getHourlyForecasts()) {
            hours.add(h.getHourNum());
        }
        // Hour 2 precedes Hour 1 in the report, so this order comes from sorting by time.
        assertEquals("[1, 2]", hours.toString());
        // The keys come out as [1, 2] although Day 2 is listed first.
        assertEquals("[1, 2]", info.getDailyForecasts().keySet().toString());
        assertEquals(78, info.getDailyForecast(1).getHiTempF());
        assertEquals(60, info.getDailyForecast(2).getLoTempF());
        // The report has no Day 3, so the lookup gives null.
        assertNull(info.getDailyForecast(3));
        SimpleDateFormat gmt = new SimpleDateFormat("HH:mm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Sunrise "05:42:00 AM" reads back as 05:42 when formatted in GMT.
        assertEquals("05:42", gmt.format(info.getDailyForecast(1).getSunrise()));

        // alerts: most severe first, then by start time; the type comes from the words of the text
        List<String> alerts = new ArrayList<String>();
        for (WeatherAlert a : info.getWeatherAlerts()) {
            alerts.add(a.getHeadline() + ":" + a.getType());
        }
        // The warnings order by start time, storm at 11:00, tornado at 12:00 and update at 13:00,
        // then the 09:00 advisory and the 08:00 statement; "Tornado Warning Update" still types as
        // WARNING.
        assertEquals("[storm:WARNING, tornado:WARNING, update:WARNING, flood:ADVISORY, statement:STATEMENT]",
                alerts.toString());
        assertEquals("11:00", gmt.format(info.getWeatherAlerts().get(0).getStartTime()));
        // only the listed alert names, matched whole, ask for a notification
        assertEquals("[storm, tornado]", info.getWeatherAlertsWithNotificationRequired().toString());
        // Typing is checked straight on AlertType, with a text that is not in the report.
        assertEquals(AlertType.ADVISORY, AlertType.getTypeFromString("Air Quality Alert"));

        // the status bar stores the top alert and alerts again only for another one
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        // The first alert needing a notification is the storm warning.
        WeatherAlert top = info.getWeatherAlertsWithNotificationRequired().get(0);
        app.setLastActiveAlert(top);
        assertEquals(top, app.getLastActiveAlert());
        // The tornado warning does not equal the stored storm alert, which is how another alert is
        // told apart from the stored one.
        assertNotEquals(info.getWeatherAlerts().get(1), app.getLastActiveAlert());
    }
}
