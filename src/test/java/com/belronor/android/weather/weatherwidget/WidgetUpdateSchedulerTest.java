/*
 * Checks the manifest's declared enabled state of the update components, then sends the app's own
 * broadcasts and connectivity changes. After each, it reads back the component enabled settings
 * and the alarms recorded by Robolectric's AlarmManager shadow. Enabled state is read the way
 * Android resolves it: an explicit setComponentEnabledSetting wins, otherwise the manifest value
 * applies. Each scheduling test waits for the locations to load before broadcasting, and idles the
 * main looper after every broadcast so the receivers run before the assertions.
 */
package com.belronor.android.weather.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.UGCExternalFormSubmissionActivity;
import com.belronor.android.weather.ui.WeatherApp;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The background update chain: the station receiver enables the update components, the status
 * receiver and the connectivity receiver start and stop the scheduler, and the scheduler keeps the
 * 30-minute alarm that starts the weather data service.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateSchedulerTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;
    private PackageManager pm;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = (WeatherApp) RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // The shadow lists scheduled alarms and can fire one by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void updateComponentsWaitForTheStation() throws Exception {
        // the manifest keeps them off until a station is configured
        assertFalse(declaredEnabled(AppWidgetUpdateScheduler.class, true));
        assertFalse(declaredEnabled(AppWidgetStatusBroadcastReceiver.class, true));
        assertFalse(declaredEnabled(ConnectivityChangeBroadcastReceiver.class, true));
        // UGCExternalFormSubmissionActivity is an activity, hence receiver false, so it is looked
        // up as an activity.
        assertFalse(declaredEnabled(UGCExternalFormSubmissionActivity.class, false));

        // the app's start tells the station receiver that its station is configured
        ShadowLooper.idleMainLooper();
        // Once the looper has run the start-up work, the three receivers read as enabled through
        // their explicit setting.
        assertTrue(isEnabled(AppWidgetUpdateScheduler.class, true));
        assertTrue(isEnabled(AppWidgetStatusBroadcastReceiver.class, true));
        assertTrue(isEnabled(ConnectivityChangeBroadcastReceiver.class, true));
        // The form activity is enabled exactly when the config has UGC settings.
        assertEquals(app.getSettingsAccessor().getUGCSettings() != null,
                isEnabled(UGCExternalFormSubmissionActivity.class, false));
    }

    @Test
    public void repeatingUpdateForFixedHomeUntilCancelled() throws Exception {
        awaitLocations();
        // the status bar is switched on in the settings
        app.sendBroadcast(new Intent("com.knbc.android.weather.SB_ENABLED"));
        ShadowLooper.idleMainLooper();

        ScheduledAlarm alarm = onlyAlarm();
        // ELAPSED_REALTIME does not wake the device; the interval is 30 * 60 * 1000 = 1800000 ms.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(30 * 60 * 1000L, alarm.interval);
        // the alarm starts the weather data service
        shadowOf(app).clearStartedServices();
        // Firing sends the alarm's PendingIntent, which starts a service; resolving that intent
        // shows it is the weather data service.
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(WSIWeatherDataService.class.getName(),
                pm.resolveService(started, 0).serviceInfo.name);

        // switched off again, with no widget on the home screen
        app.sendBroadcast(new Intent("com.knbc.android.weather.SB_DISABLED"));
        ShadowLooper.idleMainLooper();
        // With no widget, switching the status bar off cancels the alarm and disables the
        // scheduler component.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(isEnabled(AppWidgetUpdateScheduler.class, true));
    }

    @Test
    public void offlineStopsAndOnlineResumesUpdates() throws Exception {
        awaitLocations();
        app.sendBroadcast(new Intent("com.knbc.android.weather.SB_ENABLED"));
        ShadowLooper.idleMainLooper();
        onlyAlarm();

        // EXTRA_NO_CONNECTIVITY set to true marks the device as offline, and updates stop as
        // asserted below.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(isEnabled(AppWidgetUpdateScheduler.class, true));

        // A connected Wi-Fi NetworkInfo in EXTRA_NETWORK_INFO marks it as online again, which
        // re-enables the scheduler and schedules a fresh alarm.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        ShadowLooper.idleMainLooper();
        assertTrue(isEnabled(AppWidgetUpdateScheduler.class, true));
        assertEquals(30 * 60 * 1000L, onlyAlarm().interval);
    }

    /**
     * Asserts exactly one alarm, so a duplicate schedule also fails the test.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private ComponentInfo info(Class<?> cls, boolean receiver) throws Exception {
        ComponentName name = new ComponentName(app, cls);
        // MATCH_DISABLED_COMPONENTS lets the lookup find components declared disabled, instead of
        // treating them as not found.
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
        return receiver ? pm.getReceiverInfo(name, flags) : pm.getActivityInfo(name, flags);
    }

    private boolean declaredEnabled(Class<?> cls, boolean receiver) throws Exception {
        return info(cls, receiver).enabled;
    }

    /** The state setComponentEnabledSetting left, else the manifest's. */
    private boolean isEnabled(Class<?> cls, boolean receiver) throws Exception {
        // COMPONENT_ENABLED_STATE_DEFAULT means no override was set, so the manifest decides. Any
        // other setting counts as enabled only when it is exactly ENABLED, so every disabled
        // variant reads false.
        int setting = pm.getComponentEnabledSetting(new ComponentName(app, cls));
        return setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                ? declaredEnabled(cls, receiver)
                : setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Same bounded wait as in the other tests, up to 1000 rounds of 10 ms, idling the main looper
     * each round. It then asserts that loading finished, instead of going on silently.
     */
    private void awaitLocations() throws InterruptedException {
        LocationManager locations = app.getDataLayerAccessor().getLocationManager();
        for (int i = 0; i < 1000 && !locations.isInitialized(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(locations.isInitialized());
        ShadowLooper.idleMainLooper();
    }
}
