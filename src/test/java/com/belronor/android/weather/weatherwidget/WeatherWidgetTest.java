/*
 * Creates 2x1 and 2x2 widgets through Robolectric's AppWidgetManager shadow, runs
 * WSIWeatherDataService synchronously, and reads the views the widgets end up with. The service is
 * run either with the intent a widget started or with the explicit update action. The service's
 * result reaches the widgets as a broadcast, which the third test also passes through a Parcel to
 * check that the WeatherInfo extra survives. The hourly or daily choice is made in
 * WeatherWidgetConfigurationActivity before the service runs, so the setting is stored by the time
 * the widgets are drawn. Every test first waits for the location manager to finish loading.
 */
package com.belronor.android.weather.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home-screen widgets (2x1, 2x2): drawn by the weather data service's broadcasts from the
 * stand-in's weather of the home location, hourly or daily as WeatherWidgetConfigurationActivity
 * stored it, or the failure layout.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private WeatherApp app;
    private ShadowApplication shadowApp;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The cells show day and hour names.
        Locale.setDefault(Locale.US);
        app = (WeatherApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Wrapping the real manager's instance lets the test create widgets and read their
        // rendered views.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void widgetsShowHomeWeatherHourlyOrDailyAsConfigured() throws Exception {
        Location home = awaitHome();
        // The report must be registered before the service runs; it is keyed by the home id, which
        // exists only once awaitHome returns.
        standIn.put("/weather/200904-01/wx/Weather/Report/" + home.getId(), report(home.getId()));
        // a new widget gets the system's update request and starts the data service
        shadowApp.clearStartedServices();
        // Started services were cleared just before, so the next started one comes from these
        // widget creations.
        int small = widgets.createWidget(WSIWeatherWidget2x1.class, R.layout.weather_widget_2x1_layout);
        int large = widgets.createWidget(WSIWeatherWidget2x2.class, R.layout.weather_widget_2x2_layout);
        Intent started = shadowApp.getNextStartedService();
        assertNotNull(started);
        // The started intent is resolved through the package manager to check which service class
        // it reaches.
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertEquals(WSIWeatherDataService.class.getName(), service.serviceInfo.name);

        // the 2x2 widget is set to daily in its configure activity, the 2x1 keeps the hourly default
        Intent configure = new Intent(app, WeatherWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large).putExtra("edit", true);
        // The widget id extra tells the activity which widget to configure; setup brings it to
        // resumed, so its views can be clicked.
        WeatherWidgetConfigurationActivity activity = Robolectric
                .buildActivity(WeatherWidgetConfigurationActivity.class, configure).setup().get();
        // Choosing daily and then done stores the setting. Idling the looper lets anything the
        // clicks posted run before the service reads the setting.
        activity.findViewById(R.id.widget_configuration_daily).performClick();
        activity.findViewById(R.id.widget_configuration_done).performClick();
        ShadowLooper.idleMainLooper();

        // Runs the very intent the widget creation started.
        runService(started);

        // The 2x1 keeps hourly cells, labelled 3 PM to 5 PM from the report's three Hour entries
        // in the US locale.
        View smallView = widgets.getViewFor(small);
        assertEquals(home.toString(), text(smallView, R.id.weather_widget_location));
        assertEquals("78°F", text(smallView, R.id.weather_widget_temp));
        assertEquals("3 PM", text(smallView, R.id.weather_widget_temp_0));
        assertEquals("4 PM", text(smallView, R.id.weather_widget_temp_1));
        assertEquals("5 PM", text(smallView, R.id.weather_widget_temp_2));

        // The 2x2 shows days instead: the report's three Day entries give FRI, SAT and SUN.
        View largeView = widgets.getViewFor(large);
        assertEquals(home.toString(), text(largeView, R.id.weather_widget_location));
        assertEquals("78°F", text(largeView, R.id.weather_widget_temp));
        assertNotNull(((ImageView) largeView.findViewById(R.id.weather_widget_image)).getDrawable());
        assertEquals("FRI", text(largeView, R.id.weather_widget_temp_0));
        assertEquals("SAT", text(largeView, R.id.weather_widget_temp_1));
        assertEquals("SUN", text(largeView, R.id.weather_widget_temp_2));
    }

    @Test
    public void failureLayoutWhenStationNotConfiguredOrLocationFails() throws Exception {
        // Only the manager is needed here, since this test later deletes the home location.
        LocationManager locations = awaitLocationManager();
        int widget = widgets.createWidget(WSIWeatherWidget2x1.class, R.layout.weather_widget_2x1_layout);

        // no station: the station receiver cancels the updates, the scheduler starts the service once
        shadowApp.clearStartedServices();
        // setPackage limits the broadcast to this app, so only its own receivers handle it.
        app.sendBroadcast(new Intent("com.knbc.android.weather.STATION_NOT_CONFIGURED")
                .setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // If the scheduler started nothing, getNextStartedService gives null and runService fails
        // on assertNotNull.
        runService(shadowApp.getNextStartedService());
        assertEquals(app.getString(R.string.station_not_configured_message),
                text(widgets.getViewFor(widget), R.id.widget_failure_info_line));

        // no home location left
        for (Location l : locations.getLocationHolder().getLocationsForManagement(false)) {
            locations.deleteLocation(l);
        }
        assertNull(locations.getHomeLocation());
        // With no home location, an explicit update run ends in the location failure text.
        runService(new Intent(app, WSIWeatherDataService.class)
                .setAction("com.knbc.android.weather.UPDATE_WEATHER_WIDGET"));
        assertEquals(app.getString(R.string.location_retrieving_failed),
                text(widgets.getViewFor(widget), R.id.widget_failure_info_line));
    }

    @Test
    public void theWeatherBroadcastToTheWidgetsSurvivesItsParcel() throws Exception {
        Location home = awaitHome();
        // Days with no sunrise or sunset given, and a warning in force.
        standIn.put("/weather/200904-01/wx/Weather/Report/" + home.getId(), report(home.getId()).replace("</City>",
                "<Alerts><Alert Type=\"Tornado Warning\" StartTime=\"12:06:15:19:00:00\" Headline=\"Take cover\"/>"
                + "</Alerts></City>"));
        widgets.createWidget(WSIWeatherWidget2x2.class, R.layout.weather_widget_2x2_layout);
        runService(new Intent(app, WSIWeatherDataService.class)
                .setAction("com.knbc.android.weather.UPDATE_WEATHER_WIDGET"));

        // The broadcast as Android carries it to the widgets: through a parcel.
        List<Intent> sent = shadowApp.getBroadcastIntents();
        // Keeps the last broadcast with the data action, so the data from the most recent run is
        // the one checked.
        Intent withData = null;
        for (Intent i : sent) {
            if ("com.knbc.android.weather.UPDATE_WIDGET_WITH_DATA".equals(i.getAction())) {
                withData = i;
            }
        }
        // Writing the intent and reading it back from position 0 copies it through a Parcel.
        // Without the rewind, reading would start past the written data.
        Parcel parcel = Parcel.obtain();
        withData.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are unparcelled with this class loader, so the WeatherInfo class can be found
        // when the extra is read.
        received.setExtrasClassLoader(WeatherInfo.class.getClassLoader());
        WeatherInfo info = received.getParcelableExtra("weatherInfo_key");
        // 78 is the report's current TempF; three daily forecasts come from its three Day entries.
        assertEquals(78, info.getCurrentConditions().getTempF());
        assertEquals(3, info.getDailyForecasts().size());
        // The Day entries carry no sunrise or sunset attributes, so both read back as null after
        // the round trip. Days are numbered from 1 here.
        assertNull(info.getDailyForecast(1).getSunrise());
        assertNull(info.getDailyForecast(3).getSunset());
        // The one Tornado Warning spliced into the report is the only alert that needs a
        // notification, and its headline survives the parcel.
        assertEquals(1, info.getWeatherAlertsWithNotificationRequired().size());
        assertEquals("Take cover", info.getWeatherAlertsWithNotificationRequired().get(0).getHeadline());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Fails fast when no intent was started. Otherwise it handles the intent synchronously and
     * idles the main looper, so the widget updates it posted are applied.
     */
    private void runService(Intent intent) {
        assertNotNull(intent);
        Robolectric.buildIntentService(WSIWeatherDataService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /** The app's location manager once it has loaded its (default) locations. */
    private LocationManager awaitLocationManager() throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper each
        // round so the asynchronous load can deliver its results. The assertion fails the test if
        // loading never finishes.
        LocationManager locations = app.getDataLayerAccessor().getLocationManager();
        for (int i = 0; i < 1000 && !locations.isInitialized(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(true, locations.isInitialized());
        ShadowLooper.idleMainLooper();
        return locations;
    }

    private Location awaitHome() throws InterruptedException {
        Location home = awaitLocationManager().getHomeLocation();
        assertNotNull(home);
        return home;
    }

    /** Current conditions, three hours and three days (Friday to Sunday). */
    private static String report(String id) {
        // Every value the widget assertions read comes from here: TempF 78 as the current
        // temperature, three Hour entries and three Day entries.
        return "<WeatherReport><City Id=\"" + id + "\" TimeZone=\"-7\">"
                + "<CurrentObservation IconCode=\"34\" TempF=\"78\" TempC=\"26\" Weather=\"Sunny\"/>"
                + "<HourlyForecast>"
                + hour(1, "3:00:00 PM") + hour(2, "4:00:00 PM") + hour(3, "5:00:00 PM")
                + "</HourlyForecast><DailyForecast>"
                + day(1, "6/15/2012") + day(2, "6/16/2012") + day(3, "6/17/2012")
                + "</DailyForecast></City></WeatherReport>";
    }

    private static String hour(int n, String time) {
        // All hours share icon and temperatures; only the number and local time differ, so only
        // the labels tell the cells apart.
        return "<Hour HourNum=\"" + n + "\" IconCode=\"32\" TempF=\"76\" TempC=\"24\""
                + " ValidDateLocal=\"6/15/2012 " + time + "\"/>";
    }

    private static String day(int n, String date) {
        // Days likewise differ only by number and date, and none carries sunrise or sunset.
        return "<Day DayNum=\"" + n + "\" IconCode=\"30\" HiTempF=\"77\" LoTempF=\"59\""
                + " ValidDateLocal=\"" + date + " 7:00:00 AM\"/>";
    }
}
