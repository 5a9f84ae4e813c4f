/*
 * Sets up a 480-pixel square WSIMapView centred at 34 N, 118 W at zoom 8 with a GeoDataOverlay on
 * it. The tests feed it buoy, hurricane or tide collections, draw the map onto a bitmap canvas and
 * tap at projected pixels. A fake Navigator records every destination and argument bundle, so a
 * callout is checked by reading its recorded bundle back, in some tests after a round trip through
 * a Parcel.
 */
package com.belronor.android.framework.ui.overlay.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.BuoyItem;
import com.belronor.android.framework.ui.overlay.item.BuoyItemCollection;
import com.belronor.android.framework.ui.overlay.item.TideItem;
import com.belronor.android.framework.ui.overlay.item.TideItemCollection;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.framework.wxdata.geodata.items.buoys.BuoyCollection;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneCollection;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneTrack;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.geodata.items.tides.TideCollection;
import com.belronor.android.weather.ui.WeatherApp;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowLooper;

/**
 * Buoys on the map: drawn where the map projects them, and a tap opens the callout of the buoys
 * under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoDataOverlayTest {
    private static final int SIZE = 480;

    /**
     * Parallel lists: extras entry i is the bundle for destinations entry i, and null when
     * navigateTo had no arguments.
     */
    private final List<Integer> destinations = new ArrayList<Integer>();
    private final List<Bundle> extras = new ArrayList<Bundle>();

    private Activity activity;
    private WSIMapView map;
    private GeoDataOverlay overlay;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new WSIMapView(activity, (AttributeSet) null);
        // Measuring and laying out by hand gives the map a size without a window; the projection
        // needs that size to turn coordinates into pixels.
        map.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, SIZE, SIZE);
        map.getController().setZoom(8);
        map.setCenter(new GeoPoint(34000000, -118000000));

        Navigator navigator = new Navigator() {
            @Override
            public void navigateTo(int destination) {
                navigateTo(destination, null);
            }

            @Override
            public void navigateTo(int destination, Bundle args) {
                destinations.add(destination);
                extras.add(args);
            }

            @Override
            public boolean popBackStack() {
                return false;
            }
        };
        WeatherApp app = (WeatherApp) activity.getApplication();
        overlay = new GeoDataOverlay(map, activity.getResources(), app.getSettingsAccessor(), navigator);
        map.getOverlays().add(overlay);

        BuoyCollection buoys = new BuoyCollection(false);
        // Buoy takes longitude first: A sits at the map centre, B 0.02 degrees north-west and C
        // 0.5 degrees north-east. At zoom 8 the world is 65536 pixels wide, so 0.02 degrees is
        // about 4 pixels and 0.5 degrees about 90.
        buoys.add(new Buoy(-118.0f, 34.0f, "A"));
        buoys.add(new Buoy(-118.02f, 34.02f, "B"));
        buoys.add(new Buoy(-117.5f, 34.5f, "C"));
        buoys.prepareDeclutter();
        buoys.notifyGeoDataUpdated(overlay);
    }

    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Latitude comes first here, the opposite of the Buoy constructor.
     */
    private Point pixel(float lat, float lon) {
        return map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
    }

    /** The buoys of the callout opened last, as its list shows them. */
    private List<BuoyItem> lastCallout() {
        // Fails unless the last navigation went to destination 1003; its bundle holds the item
        // collection under "geo_callout_geo_object".
        assertEquals(Integer.valueOf(1003), destinations.get(destinations.size() - 1));
        BuoyItemCollection callout = (BuoyItemCollection) extras.get(extras.size() - 1)
                .getParcelable("geo_callout_geo_object");
        ListAdapter adapter = callout.getAdapter(activity);
        List<BuoyItem> items = new ArrayList<BuoyItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((BuoyItem) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void buoysAreDrawnInPlaceAndATapOpensTheCalloutOfTheBuoysUnderIt() {
        // The map is drawn before any tap, so the overlay's items have screen positions for the
        // taps to hit.
        map.draw(new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)));
        Point a = pixel(34.0f, -118.0f);
        Point b = pixel(34.02f, -118.02f);
        Point c = pixel(34.5f, -117.5f);
        // C lies more than 50 pixels right of and above A, out of reach of a tap on A.
        assertTrue(c.x > a.x + 50 && c.y < a.y - 50);

        // Nothing under the finger: no callout.
        tap(a.x - 150, a.y + 150);
        // No buoy is within reach 150 pixels left of and below A, so the navigator is never
        // called.
        assertEquals(0, destinations.size());

        // A and B are both under the finger, the nearest first; C is not.
        tap(a.x + 2, a.y + 2);
        // B is about 4 pixels from A, so a tap 2 pixels from A reaches both, and the callout lists
        // them by distance from the tap.
        List<BuoyItem> items = lastCallout();
        assertEquals(2, items.size());
        assertEquals("A", items.get(0).getGeoObject().getName());
        assertEquals("B", items.get(1).getGeoObject().getName());
        // Each item's start point is the projected pixel of its own buoy, not that of the tap.
        assertEquals(a, new Point(items.get(0).getStartX(), items.get(0).getStartY()));
        assertEquals(b, new Point(items.get(1).getStartX(), items.get(1).getStartY()));

        // A tap 3 pixels left of C reaches only C, about 90 pixels from A.
        tap(c.x - 3, c.y);
        items = lastCallout();
        assertEquals(1, items.size());
        assertEquals("C", items.get(0).getGeoObject().getName());
        assertEquals(c, new Point(items.get(0).getStartX(), items.get(0).getStartY()));
        // The map moves to the tapped buoy.
        assertEquals(new Point(SIZE / 2, SIZE / 2), pixel(34.5f, -117.5f));
    }

    @Test
    public void calloutItemsRebuiltFromAParcelKeepTheirPlace() {
        map.draw(new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)));
        Point c = pixel(34.5f, -117.5f);
        // This is the only navigation, so extras.get(0) is this callout's bundle.
        tap(c.x, c.y);
        // The callout's arguments as the system keeps them while the app is in the background.
        Parcel parcel = Parcel.obtain();
        extras.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the bundle needs a class loader that can find BuoyItemCollection, and the items
        // in the read-back collection are new objects.
        Bundle saved = parcel.readBundle(BuoyItemCollection.class.getClassLoader());
        parcel.recycle();
        BuoyItem item = (BuoyItem) ((BuoyItemCollection) saved.getParcelable("geo_callout_geo_object"))
                .getAdapter(activity).getItem(0);

        GeoPoint buoy = new GeoPoint(34500000, -117500000);
        // The rebuilt item keeps the buoy's exact position, with a squared distance of zero.
        assertEquals(0.0, item.squaredDistanceTo(buoy), 0.0);
        // Recentring on A first means positionMap has to move the map to bring C to the centre
        // pixel, 240 by 240.
        map.setCenter(new GeoPoint(34000000, -118000000));
        item.positionMap(map, buoy);
        assertEquals(new Point(SIZE / 2, SIZE / 2), pixel(34.5f, -117.5f));
    }

    @Test
    public void hurricaneTrackCrossingTheDateLineEastwardStaysShort() {
        // The whole world is 512 pixels wide; the date line lies just right of the view.
        map.getController().setZoom(1);
        map.setCenter(new GeoPoint(0, 0));
        Hurricane hurricane = new Hurricane();
        HurricaneTrack track = new HurricaneTrack();
        // At 512 pixels for 360 degrees, the step from 160 to 176.4 is about 23 pixels. The step
        // from 176.4 east across the date line to -162 is 21.6 degrees, about 31 pixels; the long
        // way back west would be about 481.
        track.addGeoPoint(new GeoPoint(20000000, 160000000));
        track.addGeoPoint(new GeoPoint(20000000, 176400000));
        track.addGeoPoint(new GeoPoint(20000000, -162000000));
        hurricane.setTrack(track);
        HurricaneCollection hurricanes = new HurricaneCollection();
        hurricanes.add(hurricane);
        hurricanes.notifyGeoDataUpdated(overlay);

        Canvas canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Reads the points of the first path drawn onto the canvas.
        List<ShadowPath.Point> points = ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(0))).getPoints();
        // All three track points are in this one path, so the track is not split at the date line.
        assertEquals(3, points.size());
        // Each step of the track is short; none runs back across the world.
        for (int i = 1; i < points.size(); i++) {
            // 64 pixels is twice the longest real step, about 31, and far below the 481 of a wrong
            // wrap.
            assertTrue(Math.abs(points.get(i).getX() - points.get(i - 1).getX()) < 64);
        }
    }

    /**
     * Each tide gets the id "s-" plus its name and a single time, type and height.
     */
    private static Tide tide(float lon, float lat, String name, String time, String type, String height) {
        Tide tide = new Tide(lon, lat, "s-" + name, name);
        tide.addTideTime(time);
        tide.addTideType(type);
        tide.addTideHeight(height);
        return tide;
    }

    @Test
    public void theCalloutOfTwoTideSitesKeepsBothWhenItsArgumentsAreSaved() {
        TideCollection tides = new TideCollection(false);
        // The two sites are 0.01 degrees apart, about 2 pixels at zoom 8, so one tap on the first
        // reaches both.
        tides.add(tide(-118.3f, 33.7f, "Los Angeles", "06/15/2012 03:20", "Low", "0.3"));
        tides.add(tide(-118.31f, 33.71f, "San Pedro", "06/15/2012 09:41", "High", "3.9"));
        tides.prepareDeclutter();
        tides.notifyGeoDataUpdated(overlay);
        map.draw(new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)));
        Point la = pixel(33.7f, -118.3f);
        tap(la.x, la.y);

        // The callout screen's arguments, saved as Android saves a fragment's state, and read back.
        Parcel saved = Parcel.obtain();
        // writeBundle and readBundle round trip the arguments, and the test's class loader can
        // find the app's Parcelable classes.
        saved.writeBundle(extras.get(extras.size() - 1));
        saved.setDataPosition(0);
        Bundle args = saved.readBundle(getClass().getClassLoader());
        saved.recycle();
        ListAdapter adapter = ((TideItemCollection) args.getParcelable("geo_callout_geo_object")).getAdapter(activity);
        assertEquals(2, adapter.getCount());
        Tide first = ((TideItem) adapter.getItem(0)).getGeoObject();
        Tide second = ((TideItem) adapter.getItem(1)).getGeoObject();
        assertEquals("Los Angeles", first.getName());
        // After the round trip, each site keeps its own time, type and height lists, neither
        // merged nor swapped.
        assertEquals(List.of("06/15/2012 03:20"), first.getTideTimes());
        assertEquals(List.of("Low"), first.getTideTypes());
        assertEquals("San Pedro", second.getName());
        assertEquals(List.of("3.9"), second.getTideHeights());
    }
}
