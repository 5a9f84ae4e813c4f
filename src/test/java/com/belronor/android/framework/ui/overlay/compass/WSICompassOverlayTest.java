/*
 * Starts the main activity, finds its WSIMapView and taps the current location's pin, checking the
 * compass setting before and after each tap. The first tap hits whatever location is current after
 * start and must leave the setting unchanged; taps flip the setting only after a mobile location
 * is made current.
 */
package com.belronor.android.framework.ui.overlay.compass;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.locations.MobileLocation;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;
import com.google.android.maps.GeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The pin of the current location on the map screen: a tap on it turns the compass on or off, but
 * only while the current location is the mobile (GPS) one.
 */
@RunWith(RobolectricTestRunner.class)
public class WSICompassOverlayTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private static void tapPin(WSIMapView map, Location location) {
        // GeoPoint takes microdegrees: 34.14 degrees becomes 34140000, and the projection then
        // gives the pin's pixel.
        Point pin = map.getProjection().toPixels(new GeoPoint((int) (location.getLatitude() * 1E6),
                (int) (location.getLongitude() * 1E6)), null);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same pixel make one tap; idling the main looper runs
        // whatever the tap posted.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pinTapTogglesTheCompassOnTheMobileLocationOnly() {
        MasterActivity activity = Master.start();
        WeatherApp app = (WeatherApp) activity.getApplication();
        WxAppSettingsAccessor settings = app.getSettingsAccessor();
        LocationManager locations = app.getDataLayerAccessor().getLocationManager();
        WSIMapView map = Master.find(activity.getWindow().getDecorView(), WSIMapView.class);
        // The pin exists only once a current location is set.
        Master.waitUntil("the current location", () -> locations.getCurrentLocation() != null);
        boolean compass = settings.isCompassEnabled();

        tapPin(map, locations.getCurrentLocation());
        assertEquals(compass, settings.isCompassEnabled());

        // The mobile location is made current before any fix; the update then supplies the
        // coordinates at which the pin is drawn.
        locations.setMobileLocationAsCurrent();
        MobileLocation mobile = new MobileLocation("mobile", "Glendale", 34.14, -118.25, "California", "CA",
                "United States", "91203", false, System.currentTimeMillis());
        locations.onMobileLocationUpdated(mobile);
        ShadowLooper.idleMainLooper();
        assertEquals(mobile, locations.getCurrentLocation());

        tapPin(map, mobile);
        assertEquals(!compass, settings.isCompassEnabled());
        // A second tap restores the first value, so each tap toggles rather than sets.
        tapPin(map, mobile);
        assertEquals(compass, settings.isCompassEnabled());
    }
}
