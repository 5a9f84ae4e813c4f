/*
 * Checks how LocationManager saves, restores and repairs the location list kept in a private
 * preferences file. Each test builds a fresh manager over the same preferences to stand for the
 * next start. newManager waits for initialization and then registers a listener that counts home
 * changes in homeChanges, which the tests reset between managers. The cases cover the skin
 * defaults on first start, added locations with a home and an alias, rebuilding from defaults
 * after broken JSON, an emptied list in a build with stations, and swapping another station's
 * defaults for those stored for the current station.
 */
package com.belronor.android.framework.wxdata.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.belronor.android.framework.wxdata.controller.helpers.LocationChangeListener;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppInitializationGuardian;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;
    private SharedPreferences prefs;
    private int homeChanges;

    @Before
    public void setUp() {
        app = (WeatherApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("locations-test", Context.MODE_PRIVATE);
    }

    /** A manager as the data layer builds it, over the test's own preferences, once initialized. */
    private LocationManager newManager() throws InterruptedException {
        // This builds the manager over the test's own preferences rather than the app's.
        final LocationManager lm = new LocationManager(app, prefs, app.getSettingsAccessor(), 60000);
        // The listener is registered only after initialization, so changes made while loading are
        // not counted.
        AppStart.waitFor("locations", lm::isInitialized);
        lm.registerCurrentLocationChangeListener(new LocationChangeListener() {
            public void onCurrentLocationChanged(Location location) {
            }

            public void onHomeLocationChanged() {
                homeChanges++;
            }

            public void onMobileLocationPreGet(boolean isMobileSelected) {
            }

            public void onMobileLocationObtained(boolean isMobileSelected) {
            }

            public void onMobileLocationFailedObtain(boolean isMobileSelected) {
            }
        });
        return lm;
    }

    /**
     * Returns the ids in the order getLocationsForManagement gives them.
     */
    private static List<String> ids(LocationManager lm) {
        List<String> ids = new ArrayList<String>();
        for (Location l : lm.getLocationHolder().getLocationsForManagement(false)) {
            ids.add(l.getId());
        }
        return ids;
    }

    /**
     * All test locations share coordinates, state and zip; only the id and city differ.
     */
    private static Location location(String id, String city) {
        return new Location(id, city, 34, -118, "California", "CA", "United States", "91000");
    }

    @Test
    public void savedLocationsWithHomeAndAliasSurviveANewManager() throws Exception {
        LocationManager lm = newManager();
        // The skin's default zip codes, found on the stand-in; the first is home.
        assertEquals(List.of("1001", "1002", "1003"), ids(lm));
        assertEquals("1001", lm.getHomeLocation().getId());
        assertTrue(lm.getHomeLocation().isDefaultLocation());

        Location pasadena = location("2001", "Pasadena");
        lm.getLocationHolder().addLocation(pasadena);
        lm.getLocationHolder().addLocation(location("2002", "Glendale"));
        // The locations were added through the holder, so the manager is marked changed here to
        // make saveLocationsIfChanged write them.
        lm.setChanged();
        // setHomeLocation returns true only when the home actually changes, so repeating it
        // returns false and fires nothing. The count of 2 is the switch plus the alias given to
        // the home location.
        assertTrue(lm.setHomeLocation(pasadena));
        assertFalse(lm.setHomeLocation(pasadena));
        lm.setLocationAlias(pasadena, "Work");
        assertEquals(2, homeChanges);
        lm.saveLocationsIfChanged();

        // This resets the count so that only the second manager's changes are counted.
        homeChanges = 0;
        LocationManager again = newManager();
        // Added locations come back after the defaults, in the order they were added.
        assertEquals(List.of("1001", "1002", "1003", "2001", "2002"), ids(again));
        Location home = again.getHomeLocation();
        assertEquals("2001", home.getId());
        // toString gives the alias when one is set; Glendale, which has none, shows as "City, ST".
        assertEquals("Work", home.toString());
        assertEquals("Pasadena", home.getCity());
        // The current location starts at home.
        assertEquals(home, again.getCurrentLocation());
        assertTrue(again.getLocationHolder().getLocation("1003").isDefaultLocation());
        assertFalse(home.isDefaultLocation());
        assertEquals("Glendale, CA", again.getLocationHolder().getLocation("2002").toString());

        // Deleting the home location makes the first one home.
        assertTrue(again.deleteLocation(home));
        // Deleting home moved it to the first remaining location and fired exactly one home
        // change.
        assertEquals(List.of("1001", "1002", "1003", "2002"), ids(again));
        assertEquals("1001", again.getHomeLocation().getId());
        assertEquals(1, homeChanges);
    }

    @Test
    public void corruptStoredLocationsAreRebuiltFromTheDefaults() throws Exception {
        // The stored value is cut off in the middle, so it cannot be parsed as JSON.
        prefs.edit().putString("locations", "{\"la\": [[\"2001\", ").commit();
        LocationManager lm = newManager();
        assertEquals(List.of("1001", "1002", "1003"), ids(lm));
        assertEquals("1001", lm.getHomeLocation().getId());
        // What is stored again is readable.
        JSONObject stored = new JSONObject(prefs.getString("locations", null));
        // The store was rewritten at start: "dli" holds the home id and "la" holds one array per
        // location with the id first.
        assertEquals("1001", stored.getString("dli"));
        assertEquals("1001", stored.getJSONArray("la").getJSONArray(0).getString(0));
    }

    /** The app as a build with a list of stations to choose from. */
    private void withStations() {
        // This swaps the app's private initGuardian by reflection, so it must run before
        // newManager builds a manager.
        ReflectionHelpers.setField(app, "initGuardian", new WxAppInitializationGuardian(true));
    }

    @Test
    public void withEveryLocationDeletedTheBarStaysAndTheNextStartHasNone() throws Exception {
        withStations();
        LocationManager lm = newManager();
        for (Location l : lm.getLocationHolder().getLocationsForManagement(false)) {
            lm.deleteLocation(l);
        }
        // saveLocations writes without needing the changed mark.
        lm.saveLocations();
        assertNull(lm.getHomeLocation());
        // The location bar's buttons have nowhere to go.
        lm.moveToNextLocation();
        // With no locations, both moves must return without throwing and leave no current
        // location.
        lm.moveToPreviousLocation();
        assertNull(lm.getCurrentLocation());

        LocationManager again = newManager();
        // In this build the emptied list is read back empty, unlike the corrupt case, which
        // refills from the defaults.
        assertEquals(List.of(), ids(again));
        assertNull(again.getHomeLocation());
    }

    @Test
    public void storedDefaultsOfTheStationReplaceTheOldDefaultsAndAreSaved() throws Exception {
        withStations();
        // Saved under another station: its default location, home, then one of the user's own.
        prefs.edit().putString("locations", "{\"la\":["
                + "[\"3001\",\"Fresno\",36.7,-119.8,\"California\",\"CA\",\"United States\",\"93701\",null,true],"
                + "[\"2001\",\"Pasadena\",34,-118,\"California\",\"CA\",\"United States\",\"91000\",null,false]],"
                + "\"dli\":\"3001\"}")
                // The defaults found when this station was chosen before.
                .putString("default_locations", "{\"" + app.getStationConfig().station + "\":["
                + "[\"1001\",\"Burbank\",34.18,-118.31,\"California\",\"CA\",\"United States\",\"91523\",null,true]]}")
                .commit();
        // Each stored row is id, city, lat, lng, state, abbreviation, country, zip, a null, then a
        // flag that is true for a default location. 3001 is the old station's default and home,
        // while 1001 is the default stored for the current station.
        LocationManager lm = newManager();
        // The old default 3001 is dropped and the current station's 1001 takes its place ahead of
        // the user's 2001; home moves to 1001.
        assertEquals(List.of("1001", "2001"), ids(lm));
        assertEquals("1001", lm.getHomeLocation().getId());
        // What the next start reads is the same.
        JSONObject stored = new JSONObject(prefs.getString("locations", null));
        assertEquals("1001", stored.getString("dli"));
        // The repaired list is saved at once, with two rows and 1001 first.
        assertEquals(2, stored.getJSONArray("la").length());
        assertEquals("1001", stored.getJSONArray("la").getJSONArray(0).getString(0));
    }
}
