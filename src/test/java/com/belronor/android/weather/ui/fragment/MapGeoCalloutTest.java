/*
 * Checks the map's geo callout against buoy and earthquake feeds served by the StandInRule, with
 * only those two overlays enabled through the settings accessor. tap redraws the map and then
 * sends a touch at a geographic point projected to pixels. The callout's presence is polled,
 * because the feeds arrive asynchronously. calloutRow asserts the callout's title and that it
 * holds exactly one object. A second test drives the tide callout's adapter directly with a reused
 * row view, checking that its table is rebuilt for a station with fewer tides.
 */
package com.belronor.android.weather.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.BuoyItem;
import com.belronor.android.framework.ui.overlay.item.EarthquakeItem;
import com.belronor.android.framework.ui.overlay.item.TideItem;
import com.belronor.android.framework.ui.overlay.item.TideItemCollection;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MapApplication;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.google.android.maps.GeoPoint;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map's callout: each tap on the map shows the objects under the finger, also when the callout
 * screen was shown before.
 */
@RunWith(RobolectricTestRunner.class)
public class MapGeoCalloutTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Set in eachTapShowsItsOwnObjects before tap or calloutRow runs; both helpers read these
     * fields, so they work only after that setup.
     */
    private MasterActivity activity;
    private WSIMapView map;

    /** Draws the map as the screen does (a tap finds what was drawn last) and taps it. */
    private void tap(GeoPoint point, int dx) {
        // The bitmap has the map's current size, so the map must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The projection turns the point into screen pixels at the current zoom and centre. dx
        // moves the tap horizontally, which the last tap uses to land on empty map.
        Point p = map.getProjection().toPixels(point, null);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same pixel, 50 ms apart and sharing one down time, make a tap rather
        // than a drag or a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x + dx, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x + dx, p.y, 0));
        // Runs the callbacks the touch posted, so that a callout, if any, is on screen before the
        // caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** The first row of the callout shown, after its title. */
    private Object calloutRow(String title) {
        View screen = ScreenTestSupport.screen(activity);
        assertEquals(title, ScreenTestSupport.text(screen, R.id.geo_callout_title));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Returns the adapter's item, the overlay object, and not its row view, so callers can
        // cast it to BuoyItem or EarthquakeItem.
        return list.getAdapter().getItem(0);
    }

    @Test
    public void eachTapShowsItsOwnObjects() throws Exception {
        standIn.put("tessera/settings.json", "{\"layers\":[]}");
        // Declares two geo layers in xml named buoys and earthquakes, each with one time t. The
        // feed paths below combine uri "data", the layer name and t.
        standIn.put("tessera/capability.json", "{\"s\":[3],\"uri\":\"data\",\"layers\":["
                + "{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"buoys\",\"v\":[{\"t\":\"201206151400\",\"c\":\"x\",\"i\":[1]}]},"
                + "{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"earthquakes\",\"v\":[{\"t\":\"201206151400\",\"c\":\"x\",\"i\":[1]}]}]}");
        standIn.put("tiles/en-us/data/buoys/201206151400.xml",
                "<Buoys><Buoy name=\"Matinicus Rock\" lat=\"43.78\" lon=\"-68.86\" date=\"06/15/2012\""
                + " time=\"13:50\" temp=\"48.2\"/></Buoys>");
        standIn.put("tiles/en-us/data/earthquakes/201206151400.xml", "<Earthquakes><Earthquake lat=\"43.66\""
                + " lon=\"-70.26\" magnitude=\"2.7\" depth=\"5.1\" time=\"2012-06-15T09:41:12Z\"/></Earthquakes>");
        // Buoys and earthquakes switched on, as the map settings screen does.
        MapSettingsAccessor settings = ((MapApplication) RuntimeEnvironment.getApplication()).getSettingsAccessor();
        // Every overlay is set explicitly, and only buoys and earthquakes are enabled, so no other
        // overlay can put objects under the tapped points.
        for (GeoOverlay overlay : settings.getOverlays().values()) {
            settings.setGeoOverlayEnabled(overlay, overlay.getType() == GeoDataType.BUOY
                    || overlay.getType() == GeoDataType.EARTHQUAKE, null);
        }
        activity = Master.start();
        map = Master.find(activity.getWindow().getDecorView(), WSIMapView.class);
        // GeoPoint takes microdegrees: 43780000 and -68860000 are 43.78 and -68.86, the buoy's
        // position in its feed, and the second point is the earthquake's 43.66 and -70.26.
        GeoPoint buoy = new GeoPoint(43780000, -68860000);
        GeoPoint quake = new GeoPoint(43660000, -70260000);
        map.getController().setZoom(7);
        // The centre is the midpoint of the two objects, ((43.78 + 43.66) / 2, (-68.86 - 70.26) /
        // 2) = (43.72, -69.56), so at zoom 7 both are on screen.
        map.setCenter(new GeoPoint(43720000, -69560000));

        // The feeds come, then a tap on the buoy shows it.
        Master.waitUntil("the buoy's callout", () -> {
            // The tap is repeated on every poll, because a tap made before the feed is drawn opens
            // nothing.
            tap(buoy, 0);
            return activity.findViewById(R.id.geo_callout_title) != null;
        });
        assertEquals("Matinicus Rock", ((BuoyItem) calloutRow("Marine Observations")).getGeoObject().getName());
        activity.findViewById(R.id.geo_callout_back_button).performClick();
        ShadowLooper.idleMainLooper();
        // Checking that the callout closed keeps the next wait from succeeding on the buoy's
        // callout still on screen.
        assertNull(activity.findViewById(R.id.geo_callout_title));

        // The earthquake's callout (its feed may come later) shows the earthquake, not the buoy again.
        Master.waitUntil("the earthquake's callout", () -> {
            tap(quake, 0);
            return activity.findViewById(R.id.geo_callout_title) != null;
        });
        // The magnitude is a float, so it is compared with a tolerance of 1e-4 instead of exactly.
        assertEquals(2.7f, ((EarthquakeItem) calloutRow("Earthquakes")).getGeoObject().getMagnitude(), 1e-4);
        activity.findViewById(R.id.geo_callout_back_button).performClick();
        ShadowLooper.idleMainLooper();

        // Empty map: nothing opens.
        tap(quake, 150);
        assertNull(activity.findViewById(R.id.geo_callout_title));
    }

    /**
     * Events alternate between time and type, so "03:12", "Low", "09:41", "High" make two tides;
     * each tide gets a height of 1.0 and the same position.
     */
    private static TideItem station(String name, String... events) {
        Tide tide = new Tide(-118.5f, 34.0f, name, name);
        for (int i = 0; i < events.length; i += 2) {
            tide.addTideTime("06/15/2012 " + events[i]);
            tide.addTideType(events[i + 1]);
            tide.addTideHeight("1.0");
        }
        return new TideItem(tide, null);
    }

    @Test
    public void aTideRowReusedForAStationWithFewerTidesShowsOnlyItsOwn() {
        // A plain activity is enough here; the adapter needs only a context and a parent list, not
        // the map screen.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(plain);
        // Santa Monica has three tides and Los Angeles has one.
        ListAdapter adapter = new TideItemCollection(Arrays.asList(
                station("Santa Monica", "03:12", "Low", "09:41", "High", "15:02", "Low"),
                station("Los Angeles", "03:20", "Low"))).getAdapter(plain);

        View row = adapter.getView(0, null, list);
        TableLayout table = (TableLayout) row.findViewById(R.id.tide_geocallout_table);
        // Four table rows for three tides, and two for one tide at 282, so the table holds one row
        // more than the station has tides.
        assertEquals(4, table.getChildCount());
        // The list hands the first station's row back for the second station.
        assertEquals(row, adapter.getView(1, row, list));
        // The reused table shrank from four rows to two, so rows left over from the first station
        // were removed rather than kept.
        assertEquals(2, table.getChildCount());
        // Row 1 is the only tide of Los Angeles, "Low", now shown in the reused row.
        assertEquals("Low", ((TextView) table.getChildAt(1).findViewById(R.id.tide_geo_callout_type_column))
                .getText().toString());
    }
}
