/*
 * Checks that an override config served through StandInRule is fetched, laid over the shipped
 * values and passed to registered listeners, and that the app toasts the override's MSG only when
 * it has one. Every wait polls the same way: sleep 5 ms, run the main looper's pending work, and
 * give up after 20 seconds.
 */
package com.belronor.android.framework.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

/**
 * The override config from the stand-in laid over the shipped one.
 */
@RunWith(RobolectricTestRunner.class)
public class WxAppConfigurationManagerTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void overrideConfigReplacesValuesAndReachesListeners() throws Exception {
        // The override is in place before the manager is created, the same order that
        // startAppWithOverride keeps.
        standIn.put("config/override.xml", "<Configuration>"
                + "<MSG>Updated.</MSG>"
                + "<MeasurementUnits>METRIC</MeasurementUnits>"
                + "<XMLService><ServiceID>other</ServiceID></XMLService>"
                + "</Configuration>");
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        WxAppConfigurationManager manager = new WxAppConfigurationManager(app);
        // A one-element array lets the anonymous listener hand back the accessor it received.
        final WxAppSettingsAccessor[] told = new WxAppSettingsAccessor[1];
        manager.registerOverrideConfigListener(new WxAppConfigurationManager.OverrideConfigUpdateListener() {
            @Override
            public void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor) {
                told[0] = settingsAccessor;
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        // Background work proceeds while this thread sleeps, and idling the main looper delivers
        // whatever was posted to it, including the listener call. If the deadline passes, told[0]
        // stays null and the assertSame below fails.
        while (told[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }

        WxAppSettingsAccessor s = manager.getSettingsAccessor();
        // The listener must receive the manager's own accessor, the very instance that
        // getSettingsAccessor returns.
        assertSame(s, told[0]);
        assertEquals("Updated.", s.getOverrideConfigUpdateMessage());
        // METRIC in the override comes back as Celsius.
        assertEquals(TemperatureUnit.C, s.getCurrentTemperatureUnits());
        assertEquals("other", s.getServiceId());
        // what the override leaves out stays as shipped
        assertEquals("News", s.getTabs().get(10).getTitle());
        // Five map layers from the shipped config, which the override does not touch.
        assertEquals(5, s.getMapLayers().size());
    }

    /**
     * With the application loaded lazily, it is created only when startAppWithOverride first asks
     * for it, after the override has been put.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void appShowsTheOverrideMessageOnceItIsApplied() throws Exception {
        startAppWithOverride("<Configuration><MSG>Harbor news moved to a new feed.</MSG></Configuration>");
        // One more idle runs what the override's delivery posted to the main looper, such as the
        // toast.
        ShadowLooper.idleMainLooper();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Harbor news moved to a new feed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void appShowsNothingForAnOverrideWithoutMessage() throws Exception {
        startAppWithOverride("<Configuration><MeasurementUnits>METRIC</MeasurementUnits></Configuration>");

        // startAppWithOverride already idled the main looper until the override was applied, so a
        // toast shown by then would be counted.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Serves the override, creates the app (after the server is up) and waits until the app's own
     * configuration manager has applied the override.
     */
    private void startAppWithOverride(String xml) throws Exception {
        standIn.put("config/override.xml", xml);
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        final boolean[] applied = new boolean[1];
        app.getConfigManager().registerOverrideConfigListener(new WxAppConfigurationManager.OverrideConfigUpdateListener() {
            @Override
            public void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor) {
                applied[0] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        while (!applied[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // Fails if 20 seconds pass without the listener being called.
        assertTrue(applied[0]);
    }
}
