/*
 * Drives GpsLocationUtilService by hand. The helpers take the intents the app started for the
 * service and the alarms it scheduled, and hand them over as the system would. Each test makes the
 * mobile location current through the app's LocationManager, delivers the feature-activated
 * intent, fires the determination alarm and delivers its intent. Only then does it simulate a fix
 * or turn the search off. One service instance is kept across deliveries, so state left by an
 * earlier intent is there for the next.
 */
package com.belronor.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.locations.MobileLocation;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationUtilServiceTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;
    private GpsLocationUtilService service;

    @Before
    public void setUp() {
        app = (WeatherApp) RuntimeEnvironment.getApplication();
        ShadowLocationManager androidLocations = shadowOf(
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location and the network provider are switched on before each test; the simulated fix
        // later comes from that same provider.
        androidLocations.setLocationEnabled(true);
        androidLocations.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    /** Hands the service the intent that was last sent to it with that action, as the system would. */
    private void deliver(String action) {
        Intent intent;
        // Started-service intents are taken in the order sent. Those with other actions are
        // consumed and dropped, and running out of intents fails the test with the action named.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + action + " sent to the service", intent);
        } while (!action.equals(intent.getAction()));
        if (service == null) {
            // The service is built from the first matching intent only; later deliveries go to the
            // same instance.
            service = Robolectric.buildIntentService(GpsLocationUtilService.class, intent).create().get();
        }
        service.onHandleIntent(intent);
    }

    /** Fires the scheduled alarms whose intent has the action, as the system would when they are due. */
    private int fireAlarms(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms set with a PendingIntent are considered, and the action is read from the
            // intent saved in it.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        // The count lets a test assert that no alarm of that action was left to fire.
        return fired;
    }

    @Test
    public void turningTheSearchOffDropsItsTimeout() throws Exception {
        LocationManager lm = app.getDataLayerAccessor().getLocationManager();
        AppStart.waitFor("locations", lm::isInitialized);

        lm.setMobileLocationAsCurrent();
        deliver("com.knbc.android.weather.GPS_FEATURE_ACTIVATED");
        fireAlarms("com.knbc.android.weather.LOCATION_DETERMINATION");
        deliver("com.knbc.android.weather.LOCATION_DETERMINATION");
        lm.cancelMobileLocationUpdate();
        deliver("com.knbc.android.weather.GPS_FEATURE_DEACTIVATED");

        // No timeout is left to report a missing fix after the search was turned off.
        assertEquals(0, fireAlarms("com.knbc.android.weather.LOCATION_DETERMINATION_TIMEOUT"));
    }

    @Test
    public void deviceFixBecomesTheMobileLocation() throws Exception {
        // The city lookup path holds the fix's coordinates, 34.2 and -118.3, so this answer is
        // served for the fix below; its city lies at 34.1526, -118.3346.
        standIn.put("weather/200904-01/wx/Locations/Cities/34.2/-118.3",
                "<Cities><City Id=\"1001\" Name=\"Burbank\" StateAbbr=\"CA\" PreferredZipCode=\"91523\""
                        + " Latitude=\"34.1526\" Longitude=\"-118.3346\"/></Cities>");
        LocationManager lm = app.getDataLayerAccessor().getLocationManager();
        AppStart.waitFor("locations", lm::isInitialized);

        lm.setMobileLocationAsCurrent();
        deliver("com.knbc.android.weather.GPS_FEATURE_ACTIVATED");
        // The alarm set for now asks the service to determine the location.
        fireAlarms("com.knbc.android.weather.LOCATION_DETERMINATION");
        deliver("com.knbc.android.weather.LOCATION_DETERMINATION");

        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.2);
        fix.setLongitude(-118.3);
        // Stamped with the current time, the fix is still fresh at the checkUpdateMobileLocation
        // call at the end.
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        deliver("com.knbc.android.weather.GPS_UPDATED");
        // Lets work posted to the main thread by the update finish before the location is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(lm.isMobileLocationCurrent());
        Location current = lm.getCurrentLocation();
        assertTrue(current instanceof MobileLocation);
        // Id and label come from the city answer (Id 1001, Name and StateAbbr), while the latitude
        // stays the fix's 34.2 and not the city's 34.1526.
        assertEquals("1001", current.getId());
        assertEquals("Burbank, CA", current.toString());
        // The device's own position, not the city's.
        assertEquals(34.2, current.getLatitude(), 1e-9);
        assertEquals(Location.SearchWay.GPS, current.getSearchWay());
        // Only the city name is checked inside the stored mobile_location preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("mobile_location", "").contains("Burbank"));
        // A fresh fix is used without a new search.
        assertTrue(lm.checkUpdateMobileLocation(false));
    }
}
