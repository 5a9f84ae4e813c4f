/*
 * Runs WSIWeatherDataService by hand with the widget update action, against a report registered
 * for the home location, then inspects the notification it posts under a fixed id. The order of
 * runs is what the test checks. The first run must treat the alert as new, and the second as
 * already announced. The acknowledgement goes through AcknowledgementActivity before the third
 * run. A changed report plus a locale-change broadcast come before the fourth run.
 */
package com.belronor.android.weather.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.AcknowledgementActivity;
import com.belronor.android.weather.ui.WeatherApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The status-bar weather posted by the weather data service: the temperature icon, or the alert
 * icon for a new alert until the user acknowledges it from the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {

    /**
     * The id the service posts its notification under; notification() looks the notification up by
     * it.
     */
    private static final int NOTIFICATION_ID = 16764091;

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;

    @Before
    public void setUp() {
        app = (WeatherApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void alertIconUntilAcknowledgedThenTemperatureIcon() throws Exception {
        // Waits for the locations to load, so the home location and its id exist before the report
        // path is built from them.
        Location home = awaitHome();
        String reportPath = "/weather/200904-01/wx/Weather/Report/" + home.getId();
        // The path embeds the home id, so this body is what the rule holds for the home location's
        // report.
        standIn.put(reportPath, report(home.getId(), "Tornado Warning"));

        runService();
        Notification first = notification();
        assertEquals(R.drawable.ic_stat_notify_alert_warning, first.icon);
        // Masking with FLAG_NO_CLEAR tests only that bit, so other flags the service sets don't
        // matter; the user cannot clear the alert notification.
        assertEquals(Notification.FLAG_NO_CLEAR, first.flags & Notification.FLAG_NO_CLEAR);
        // a new alert sounds and vibrates (settings default to on)
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, first.defaults);
        // RemoteViews.apply inflates the custom layout into real views, so their texts and icon
        // can be read.
        View content = first.contentView.apply(app, null);
        // 131°F comes from the TempF attribute in report().
        assertEquals("131°F", text(content, R.id.sb_current_temp));
        assertEquals("Tornado Warning until noon", text(content, R.id.sb_current_alerts_desc));
        assertNotNull(((ImageView) content.findViewById(R.id.sb_weather_icon)).getDrawable());

        // the same alert, not yet acknowledged: its icon stays, without sound
        runService();
        Notification second = notification();
        assertEquals(R.drawable.ic_stat_notify_alert_warning, second.icon);
        // A defaults value of 0 means neither sound nor vibration for an alert that was already
        // announced.
        assertEquals(0, second.defaults);

        // the user taps the notification
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        // While an unacknowledged alert is shown, the content intent carries the acknowledge
        // action. Starting AcknowledgementActivity with that very intent, and idling the looper,
        // is what records the acknowledgement.
        assertEquals("com.knbc.android.weather.ACKNOWLEDGE_ALERT", tap.getAction());
        Robolectric.buildActivity(AcknowledgementActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();

        runService();
        Notification acknowledged = notification();
        // the temperature icon (131 clamps to the 130 icon)
        assertEquals(R.drawable.ic_stat_notify_degree_130, acknowledged.icon);
        // Once the alert is acknowledged, the content intent has no action, so a tap no longer
        // acknowledges anything.
        assertNull(shadowOf(acknowledged.contentIntent).getSavedIntent().getAction());

        // another alert comes with new data (a locale change drops the cached data)
        standIn.put(reportPath, report(home.getId(), "Flash Flood Warning"));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        runService();
        // A different alert brings the alert icon back even though an earlier alert was
        // acknowledged.
        assertEquals(R.drawable.ic_stat_notify_alert_warning, notification().icon);
    }

    /**
     * Fails the test rather than returning null when nothing is posted under the id.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NOTIFICATION_ID);
        assertNotNull(n);
        return n;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Creates the IntentService and calls handleIntent directly, so the work runs synchronously on
     * the test thread. Idling the main looper then drains whatever it posted to the main thread.
     */
    private void runService() {
        Robolectric.buildIntentService(WSIWeatherDataService.class, new Intent(app, WSIWeatherDataService.class)
                .setAction("com.knbc.android.weather.UPDATE_WEATHER_WIDGET")).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The locations load asynchronously, so this polls up to 1000 times with 10 ms sleeps, about
     * 10 seconds, idling the main looper each round so results posted there get delivered. If no
     * home location exists afterwards, assertNotNull fails the test.
     */
    private Location awaitHome() throws InterruptedException {
        LocationManager locations = app.getDataLayerAccessor().getLocationManager();
        for (int i = 0; i < 1000 && !locations.isInitialized(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        Location home = locations.getHomeLocation();
        assertNotNull(home);
        return home;
    }

    /**
     * Builds a minimal report for one city: current conditions plus a single alert whose type
     * comes from alertType and whose headline, "<type> until noon", is what the content view
     * shows.
     */
    private static String report(String id, String alertType) {
        return "<WeatherReport><City Id=\"" + id + "\" TimeZone=\"-7\">"
                + "<CurrentObservation IconCode=\"36\" TempF=\"131\" TempC=\"55\" Weather=\"Hot\"/>"
                + "<Alerts><Alert Type=\"" + alertType + "\" StartTime=\"12:06:15:18:00:00\""
                + " EndTime=\"12:06:16:19:00:00\" Headline=\"" + alertType + " until noon\""
                + " GeographicName=\"Valley\" CountyName=\"County\"/></Alerts>"
                + "</City></WeatherReport>";
    }
}
