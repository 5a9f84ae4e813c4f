/*
 * Tests the app's WeatherDataProvider against reports served by StandInRule.
 * getWeatherInfoForLocation fetches REPORT plus the location id and parses it into a WeatherInfo.
 * That object is kept, so a second call returns the very same instance even after the server
 * stops. A missing report, a null location, or an unreachable server after invalidateWeatherData
 * all give null.
 */
package com.belronor.android.framework.wxdata.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataProviderTest {
    /**
     * The location id is appended, so location("2001") reads REPORT + "2001".
     */
    private static final String REPORT = "weather/200904-01/wx/Weather/Report/";

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherDataProvider provider;

    @Before
    public void setUp() {
        // The app's own provider, so the cache being tested is the one the app uses.
        provider = ((WeatherApp) RuntimeEnvironment.getApplication()).getDataLayerAccessor().getWeatherDataProvider();
    }

    private static Location location(String id) {
        // Only the id differs between locations; it selects the report path.
        return new Location(id, "Test City", 34, -118, "California", "CA", "United States", "90000");
    }

    @Test
    public void weatherIsFetchedParsedAndCached() throws Exception {
        // The hours are listed 2 before 1 and the advisory before the warning, so the order
        // checked below comes from the parser.
        standIn.put(REPORT + "2001", "<WeatherReport><City Id=\"2001\" TimeZone=\"-8\">"
                + "<CurrentObservation IconCode=\"26\" TempF=\"61\" TempC=\"16\" Weather=\"Cloudy\" Pressure=\"30.1\"/>"
                + "<HourlyForecast>"
                + "<Hour HourNum=\"2\" TempF=\"60\" ValidDateLocal=\"6/15/2012 4:00:00 PM\"/>"
                + "<Hour HourNum=\"1\" TempF=\"59\" ValidDateLocal=\"6/15/2012 3:00:00 PM\"/>"
                + "</HourlyForecast><DailyForecast>"
                + days(10)
                + "</DailyForecast><Alerts>"
                + "<Alert Type=\"Wind Advisory\" StartTime=\"12:06:15:18:00:00\" Headline=\"Windy\"/>"
                + "<Alert Type=\"Tornado Warning\" StartTime=\"12:06:15:19:00:00\" Headline=\"Take cover\" CountyName=\"Kern\"/>"
                + "</Alerts></City></WeatherReport>");

        WeatherInfo info = provider.getWeatherInfoForLocation(location("2001"));
        assertEquals(-8, info.getTimeZoneOffset());
        assertEquals(61, info.getCurrentConditions().getTempF());
        assertEquals("Cloudy", info.getCurrentConditions().getWeather());
        assertEquals(30.1f, info.getCurrentConditions().getPressure(), 1e-4);

        // Days are numbered 1 to 10 with HiTempF of 79 plus the number, so day 1 gives 80 and day
        // 10 gives 89.
        assertEquals(10, info.getDailyForecasts().size());
        assertEquals(80, info.getDailyForecast(1).getHiTempF());
        assertEquals(89, info.getDailyForecast(10).getHiTempF());
        assertEquals("Day 10", info.getDailyForecast(10).getShortPhrase());

        List<HourlyForecast> hours = info.getHourlyForecasts();
        assertEquals(2, hours.size());
        // Hour 1 comes first although the report lists it second.
        assertEquals(1, hours.get(0).getHourNum());
        assertEquals(60, hours.get(1).getTempF());

        List<WeatherAlert> alerts = info.getWeatherAlerts();
        assertEquals(2, alerts.size());
        // The warning is the more severe, so it comes first; only it needs a notification.
        assertEquals(AlertType.WARNING, alerts.get(0).getType());
        assertEquals("Kern", alerts.get(0).getCountyName());
        assertEquals(AlertType.ADVISORY, alerts.get(1).getType());
        assertEquals(1, info.getWeatherAlertsWithNotificationRequired().size());

        // Fresh data is given out again without asking the server.
        standIn.stopServer();
        // assertSame passes only if the cached object itself is returned, since the stopped server
        // could give nothing new.
        assertSame(info, provider.getWeatherInfoForLocation(location("2001")));
    }

    /**
     * Example: days(2) gives Day 1 with HiTempF 80 and ShortPhrase "Day 1", then Day 2 with 81 and
     * "Day 2"; LoTempF is always 60.
     */
    private static String days(int n) {
        StringBuilder sb = new StringBuilder();
        for (int d = 1; d <= n; d++) {
            sb.append("<Day DayNum=\"").append(d).append("\" HiTempF=\"").append(79 + d)
                    .append("\" LoTempF=\"60\" ShortPhrase=\"Day ").append(d).append("\"/>");
        }
        return sb.toString();
    }

    @Test
    public void missingOrUnreachableDataGivesNoData() throws Exception {
        // No report for the location on the server.
        assertNull(provider.getWeatherInfoForLocation(location("2999")));
        // A null location gives null as well.
        assertNull(provider.getWeatherInfoForLocation(null));

        // This test puts no report for 1001, yet data comes back with a nonzero temperature.
        WeatherInfo burbank = provider.getWeatherInfoForLocation(location("1001"));
        assertTrue(burbank.getCurrentConditions().getTempF() != 0);
        // Once the cache is dropped, an unreachable server gives no data.
        provider.invalidateWeatherData();
        standIn.stopServer();
        assertNull(provider.getWeatherInfoForLocation(location("1001")));
    }
}
