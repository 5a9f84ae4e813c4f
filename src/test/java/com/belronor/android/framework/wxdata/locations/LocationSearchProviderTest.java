/*
 * Checks the app's location search provider against city XML served by the standIn rule under
 * CITIES. It covers a zip lookup, a "city, state" query with spaces around its parts, and the
 * fallback from a city miss to the airport path. It also checks that empty or null queries return
 * null without sending anything.
 */
package com.belronor.android.framework.wxdata.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchProviderTest {
    private static final String CITIES = "weather/200904-01/wx/Locations/Cities/";

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;
    private WxAppSettingsAccessor settings;

    @Before
    public void setUp() {
        app = (WeatherApp) RuntimeEnvironment.getApplication();
        settings = app.getSettingsAccessor();
    }

    @Test
    public void searchesByZipAndByCityAndState() throws Exception {
        List<Location> byZip = app.getLocationSearchProvider().searchLocation("91523", settings);
        assertEquals(1, byZip.size());
        Location burbank = byZip.get(0);
        assertEquals("1001", burbank.getId());
        assertEquals("Burbank, CA", burbank.toString());
        assertEquals(34.1526, burbank.getLatitude(), 1e-6);
        assertEquals(Location.SearchWay.ZIP_CODE, burbank.getSearchWay());

        // The path is CITIES + country/state/city, and the city name keeps its space.
        standIn.put(CITIES + "US/CA/Santa Monica", "<Cities>"
                + "<City Id=\"1003\" Name=\"Santa Monica\" PreferredZipCode=\"90401\" StateAbbr=\"CA\"/>"
                + "<City Id=\"1004\" Name=\"Santa Monica Heights\" StateAbbr=\"CA\"/></Cities>");
        // The spaces around the name and the state must be trimmed for the query to reach the path
        // put above.
        List<Location> byCity = app.getLocationSearchProvider().searchLocation(" Santa Monica , CA", settings);
        assertEquals(2, byCity.size());
        // Only the first city carries a PreferredZipCode.
        assertEquals("90401", byCity.get(0).getZipCode());
        assertEquals("Santa Monica Heights", byCity.get(1).getCity());
        assertEquals(Location.SearchWay.CITY_ID, byCity.get(1).getSearchWay());
    }

    @Test
    public void emptyQuerySendsNothing() throws Exception {
        // With the server gone any request would fail and throw.
        standIn.stopServer();
        assertNull(app.getLocationSearchProvider().searchLocation("", settings));
        assertNull(app.getLocationSearchProvider().searchLocation(null, settings));
    }

    @Test
    public void replyWithoutCityFallsBackToAirport() throws Exception {
        // A reply holding only an Error element counts as no city, so the provider retries at
        // CITIES + "Airport/" + query.
        standIn.put(CITIES + "LAX", "<Cities><Error>No city named LAX</Error></Cities>");
        standIn.put(CITIES + "Airport/LAX", "<Cities><City Id=\"1005\" Name=\"Los Angeles Intl\""
                + " StateAbbr=\"CA\" Latitude=\"33.94\" Longitude=\"-118.40\"/></Cities>");
        List<Location> found = app.getLocationSearchProvider().searchLocation("LAX", settings);
        assertEquals(1, found.size());
        assertEquals("1005", found.get(0).getId());
        assertEquals(-118.40, found.get(0).getLongitude(), 1e-6);
        // Airport hits carry no search way.
        assertEquals(Location.SearchWay.UNKNOWN, found.get(0).getSearchWay());

        // Neither lookup finds a city: nothing, not an empty list.
        standIn.put(CITIES + "Nowhere", "<Cities/>");
        standIn.put(CITIES + "Airport/Nowhere", "<Cities/>");
        // Both the city path and the airport path return an empty Cities element here.
        assertNull(app.getLocationSearchProvider().searchLocation("Nowhere", settings));
    }
}
