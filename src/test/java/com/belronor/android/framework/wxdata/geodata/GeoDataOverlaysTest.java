/*
 * Runs every geo data feed end to end under Robolectric. Each test puts an XML feed body on the
 * standIn rule at DATA plus feed id, time and ".xml", and the capability lists every feed at that
 * time. The test then switches on exactly one overlay through the settings and polls a
 * CountingHolder, a subclass of the map's overlay data holder. The listener records each delivered
 * holder in updated and each failure in failed, and poll watches both while idling the main
 * looper. byZoom then asks the delivered holder for its overlay items at zoom levels 0..15 through
 * the type's overlay items factory. The holder is created on the first poll of a test and
 * destroyed in tearDown, and updated and failed keep their entries across polls.
 */
package com.belronor.android.framework.wxdata.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.overlay.item.IGeoOverlayItemsHolder;
import com.belronor.android.framework.ui.overlay.item.hurricane.IHurricaneItemsHolder;
import com.belronor.android.framework.ui.overlay.item.warning.IWatchWarningAreasHolder;
import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.IGeoDataHolder;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.geodata.items.trafficincidents.TrafficIncident;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30OverlayDataHolder;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MapApplication;
import com.belronor.android.weather.utils.WatchWarningBoxUtilService;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.belronor.android.weather.utils.settings.WxAppConfigParser;
import com.belronor.android.weather.utils.settings.WxAppSettings;

/**
 * The geo data overlays: each feed from the stand-in, polled through the overlay data holder as
 * the map does, reaches the listeners as its collection, decluttered per zoom level; the expired
 * feature list and the bad parcel paths.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoDataOverlaysTest {

    /**
     * Tests put each feed body at DATA + feed id + "/" + time + ".xml", for example DATA +
     * "buoys/" + T1 + ".xml".
     */
    private static final String DATA = "tiles/en-us/data/";
    /**
     * T1 is the time setUp's capability lists for every feed. T2 is used only by the expiry test,
     * which moves the capability on so that files named for T1 no longer match.
     */
    private static final String T1 = "201206151400";
    private static final String T2 = "201206151500";

    @Rule
    public StandInRule standIn = new StandInRule();

    private MapApplication app;
    private MapSettingsAccessor settings;
    private CountingHolder holder;
    /**
     * Holds the last holder delivered for each type. An entry stays until it is removed, so a
     * later poll of a type that already came returns at once with the old holder.
     */
    private final Map<GeoDataType, IGeoDataHolder<? extends GeoObject>> updated =
            new EnumMap<GeoDataType, IGeoDataHolder<? extends GeoObject>>(GeoDataType.class);
    /**
     * Types whose update failed. Nothing clears this within a test, so after a failure every later
     * poll of that type returns without waiting.
     */
    private final Set<GeoDataType> failed = EnumSet.noneOf(GeoDataType.class);

    /** The holder of the map, counting the loads of the feature list it is asked for. */
    private static class CountingHolder extends Tessera30OverlayDataHolder {
        /**
         * Volatile so the test thread sees the count written by whichever thread calls
         * updateGeoFeaturesFromServer. Tests set it to 0 right before the phase they measure.
         */
        volatile int featureLoads;

        CountingHolder(MapApplication app, MapSettingsAccessor settings) {
            super(app, settings);
        }

        @Override
        public void updateGeoFeaturesFromServer() {
            // Counted before delegating, so a load that fails inside super still counts as one
            // attempt.
            featureLoads++;
            super.updateGeoFeaturesFromServer();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (MapApplication) RuntimeEnvironment.getApplication();
        settings = app.getSettingsAccessor();
        // Robolectric's bindService connects only to components registered this way. Without this
        // line the watch and warning path would get no binder from WatchWarningBoxUtilService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WatchWarningBoxUtilService.class),
                Robolectric.setupService(WatchWarningBoxUtilService.class).onBind(null));
        // Every test starts from a settings document with no layers and a capability at T1. A test
        // that needs another time calls capability again.
        standIn.put("tessera/settings.json", "{\"layers\":[]}");
        capability(T1);
    }

    @After
    public void tearDown() {
        if (holder != null) {
            holder.destroyInstance();
        }
    }

    /** A capability listing every feed of the overlays at the time. */
    private void capability(String time) throws Exception {
        // For the id "buoys" the loop appends
        // {"_":"geo","e":"xml","n":"buoys","v":[{"t":time,"c":"x","i":[1]}]}. A comma goes before
        // every entry but the first, because layers is empty only on the first pass.
        StringBuilder layers = new StringBuilder();
        for (String id : new String[] { "buoys", "tides", "traffic", "hurricanes", "stormcells", "earthquakes", "ww_all" }) {
            layers.append(layers.length() > 0 ? "," : "").append("{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"").append(id)
                    .append("\",\"v\":[{\"t\":\"").append(time).append("\",\"c\":\"x\",\"i\":[1]}]}");
        }
        // Calling this again puts a new body at the same path. The expiry test relies on that to
        // move every feed from T1 to T2 at once.
        standIn.put("tessera/capability.json", "{\"s\":[3],\"uri\":\"data\",\"layers\":[" + layers + "]}");
    }

    /**
     * Only delivery and failure are recorded, because they are what poll waits on. The pre-update
     * and disabled callbacks are ignored.
     */
    private final GeoDataUpdateListener listener = new GeoDataUpdateListener() {
        @Override
        public void onPreGeoDataUpdate(GeoDataType geoDataType) {
        }

        @Override
        public void onGeoDataUpdated(GeoDataType geoDataType, IGeoDataHolder<? extends GeoObject> geoDataHolder) {
            updated.put(geoDataType, geoDataHolder);
        }

        @Override
        public void onGeoDataUpdateFailed(GeoDataType geoDataType) {
            failed.add(geoDataType);
        }

        @Override
        public void onGeoDataTypeDisabled(GeoDataType geoDataType) {
        }
    };

    /** Turns on the overlay of the type alone, as the map settings screen does. */
    private void enableOnly(GeoDataType type) {
        // Every overlay is set, so whatever an earlier poll enabled is turned off. poll relies on
        // this for the off-and-on sequence in the exclude test.
        for (GeoOverlay overlay : settings.getOverlays().values()) {
            boolean on = overlay.getType() == type;
            OverlayCategory category = null;
            // For a category-based overlay the category passed is the one whose tesseraFeatureId
            // is "ww_all". If several match, the last one wins. If none matches, or the overlay is
            // not category based, null is passed.
            if (overlay.getType().isCategoryBased()) {
                for (OverlayCategory c : overlay.getCategories()) {
                    if ("ww_all".equals(c.tesseraFeatureId)) {
                        category = c;
                    }
                }
            }
            settings.setGeoOverlayEnabled(overlay, on, category);
        }
    }

    private void startHolder() {
        // Created at most once per test, because poll calls this only while holder is null. The
        // listener is attached before any polling starts.
        holder = new CountingHolder(app, settings);
        holder.addGeoDataUpdateListener(listener);
    }

    /** Polls the overlay of the type and runs the main looper until its data or failure came, at most 10 s. */
    private void poll(GeoDataType type) throws InterruptedException {
        enableOnly(type);
        if (holder == null) {
            startHolder();
        }
        // Starts the fetch of the overlays enabled above. Results arrive through the listener, not
        // as a return value.
        holder.updateGeoDataPolling();
        // The loop stops as soon as the type has come or failed. On timeout it returns quietly, so
        // callers must assert what they expect.
        for (int i = 0; i < 1000 && !updated.containsKey(type) && !failed.contains(type); i++) {
            // Idling runs the tasks posted to the main looper, which is where the listener
            // callbacks are delivered. The sleep gives work on other threads time to finish
            // between idles.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The overlay items of each zoom level 0..15 as the map's overlay builds them. */
    @SuppressWarnings("unchecked")
    private <T extends GeoObject> List<List<T>> byZoom(GeoDataType type) throws InterruptedException {
        poll(type);
        // Fails with the type's name here instead of a NullPointerException on the next line.
        assertTrue(type + " came", updated.containsKey(type));
        // The unchecked cast trusts the caller's T to match the type's object class. If they
        // differ, the ClassCastException only surfaces when an element is used as T.
        IGeoOverlayItemsHolder<T> items = (IGeoOverlayItemsHolder<T>) updated.get(type).getGeoOverlayItemsHolder(
                type.getOverlayItemsFactory(app.getResources(), null, settings));
        List<List<T>> result = new ArrayList<List<T>>();
        // The list index is the zoom level: get(0) is the most decluttered level and get(15) the
        // most detailed.
        for (int zoom = 0; zoom < 16; zoom++) {
            List<T> objects = new ArrayList<T>();
            for (GeoObjectOverlayItem<T> item : items.getGeoOverlayItemsForZoomLevel(zoom)) {
                objects.add(item.getGeoObject());
            }
            result.add(objects);
        }
        return result;
    }

    private static long time(int day, int hour, int minute) {
        // Calendar fields are read in GMT to match the Z suffix of the feeds' timestamps. clear()
        // zeroes seconds and milliseconds, so time(15, 13, 5) equals a feed time of 13:05:00Z on
        // day 15.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2012, Calendar.JUNE, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void buoysFeedBecomesBuoysDeclutteredPerZoom() throws Exception {
        standIn.put(DATA + "buoys/" + T1 + ".xml", "<Buoys>"
                + "<Buoy name=\"Bravo\" lat=\"34.0\" lon=\"-118.95\" date=\"06/15/2012\" time=\"13:50\" temp=\"64.4\""
                + " waveHt=\"3.6\" wavePd=\"8\" pressure=\"29.92\"/>"
                + "<Buoy name=\"Alpha\" lat=\"34.0\" lon=\"-119.0\" temp=\"61.0\" windSpeed=\"11.5\"/></Buoys>");
        List<List<Buoy>> zoom = byZoom(GeoDataType.BUOY);

        // the two are too close for low zoom levels: the first by name stays
        assertEquals(1, zoom.get(0).size());
        // Alpha is listed second in the feed but is the one that stays at zoom 0.
        assertEquals("Alpha", zoom.get(0).get(0).getName());
        assertEquals(2, zoom.get(15).size());
        // At zoom 15 the order is Alpha then Bravo, not the order of the feed.
        Buoy bravo = zoom.get(15).get(1);
        assertEquals("Bravo", bravo.getName());
        assertEquals(-118.95f, bravo.getGeoX(), 1e-4);
        assertEquals(34.0f, bravo.getGeoY(), 1e-4);
        assertEquals("06/15/2012", bravo.getDate());
        assertEquals("13:50", bravo.getTime());
        assertEquals("64.4", bravo.getTemp());
        assertEquals("3.6", bravo.getWaveHt());
        assertEquals("29.92", bravo.getPressure());
        // Bravo's feed entry has no windSpeed attribute, and the parsed buoy reports "*" in its
        // place.
        assertEquals("*", bravo.getWindSpeed());
        assertEquals("11.5", zoom.get(15).get(0).getWindSpeed());
    }

    @Test
    public void tidesFeedBecomesTidesDeclutteredPerZoom() throws Exception {
        standIn.put(DATA + "tides/" + T1 + ".xml", "<Tides>"
                + "<Tide siteId=\"9410840\" name=\"Santa Monica\" lat=\"34.008\" lon=\"-118.500\">"
                + "<Event time=\"06/15/2012 03:12\" type=\"Low\" height=\"0.4\"/>"
                + "<Event time=\"06/15/2012 09:41\" type=\"High\" height=\"3.9\"/></Tide>"
                + "<Tide siteId=\"9410660\" name=\"Los Angeles\" lat=\"33.720\" lon=\"-118.272\">"
                + "<Event time=\"06/15/2012 03:20\" type=\"Low\" height=\"0.3\"/></Tide></Tides>");
        List<List<Tide>> zoom = byZoom(GeoDataType.TIDE);

        // The two sites are about 0.29° of latitude apart and fall together at zoom 0.
        assertEquals(1, zoom.get(0).size());
        assertEquals(2, zoom.get(15).size());
        Tide first = zoom.get(15).get(0);
        assertEquals("9410840", first.getSiteId());
        assertEquals("Santa Monica", first.getName());
        // Times, types and heights are parallel lists in feed order, so one index describes one
        // event.
        assertEquals(Arrays.asList("06/15/2012 03:12", "06/15/2012 09:41"), first.getTideTimes());
        assertEquals(Arrays.asList("Low", "High"), first.getTideTypes());
        assertEquals(Arrays.asList("0.4", "3.9"), first.getTideHeights());
        assertEquals(Arrays.asList("0.3"), zoom.get(15).get(1).getTideHeights());
    }

    @Test
    public void trafficFeedBecomesIncidentsDeclutteredPerZoom() throws Exception {
        standIn.put(DATA + "traffic/" + T1 + ".xml", "<TrafficIncidents>"
                + "<Incident lat=\"34.1392\" lon=\"-118.3606\" type=\"CONSTRUCTION\" direction=\"Eastbound\""
                + " reported=\"2012-06-15T06:30:00Z\">SR-134 E: lane closed</Incident>"
                + "<Incident lat=\"34.1581\" lon=\"-118.3440\" type=\"INCIDENT\" direction=\"Southbound\""
                + " reported=\"2012-06-15T13:05:00Z\">  I-5 S at Olive Ave: crash  </Incident></TrafficIncidents>");
        List<List<TrafficIncident>> zoom = byZoom(GeoDataType.TRAFFIC_INCIDENT);

        // the latest report wins the low zoom levels
        assertEquals(1, zoom.get(0).size());
        TrafficIncident latest = zoom.get(0).get(0);
        // The element text is trimmed of its leading and trailing spaces.
        assertEquals("I-5 S at Olive Ave: crash", latest.getDescription());
        assertEquals(TrafficIncident.IncidentType.INCIDENT, latest.getType());
        assertEquals("Southbound", latest.getDirection());
        assertEquals(time(15, 13, 5), latest.getReportedTime());
        assertEquals(2, zoom.get(15).size());
        // Index 1 at zoom 15 is the construction report, which is the earlier of the two.
        assertEquals(TrafficIncident.IncidentType.CONSTRUCTION, zoom.get(15).get(1).getType());
    }

    @Test
    public void earthquakesFeedBecomesEarthquakesDeclutteredPerZoom() throws Exception {
        standIn.put(DATA + "earthquakes/" + T1 + ".xml", "<Earthquakes>"
                + "<Earthquake lat=\"34.29\" lon=\"-118.48\" magnitude=\"3.4\" depth=\"9.8\" time=\"2012-06-15T09:41:12Z\"/>"
                + "<Earthquake lat=\"34.30\" lon=\"-118.47\" magnitude=\"4.1\" depth=\"12.3\" time=\"2012-06-14T22:17:00Z\"/>"
                + "</Earthquakes>");
        List<List<Earthquake>> zoom = byZoom(GeoDataType.EARTHQUAKE);

        // the strongest wins the low zoom levels
        assertEquals(1, zoom.get(0).size());
        Earthquake strongest = zoom.get(0).get(0);
        // The quake listed second and reported earlier still wins, because its magnitude is
        // larger.
        assertEquals(4.1f, strongest.getMagnitude(), 1e-4);
        assertEquals(12.3f, strongest.getDepth(), 1e-4);
        assertEquals(time(14, 22, 17), strongest.getTime());
        assertEquals(2, zoom.get(15).size());
        assertEquals(3.4f, zoom.get(15).get(1).getMagnitude(), 1e-4);
    }

    @Test
    public void stormCellsFeedBecomesStormCellsAtEveryZoom() throws Exception {
        // the config does not declutter storm cells
        standIn.put(DATA + "stormcells/" + T1 + ".xml", "<StormCells>"
                + "<StormCell id=\"A4\" lat=\"34.38\" lon=\"-118.05\" direction=\"45\" speed=\"18\"/>"
                + "<StormCell id=\"B7\" lat=\"34.39\" lon=\"-118.06\" direction=\"70\" speed=\"12\"/></StormCells>");
        List<List<StormCell>> zoom = byZoom(GeoDataType.STORM_CELL);

        assertEquals(2, zoom.get(0).size());
        // List equality compares elements in order, so zoom 15 holds the same cells in the same
        // order as zoom 0.
        assertEquals(zoom.get(0), zoom.get(15));
        StormCell fastest = zoom.get(0).get(0);
        assertEquals("A4", fastest.getId());
        assertEquals(45f, fastest.getDirection(), 1e-4);
        assertEquals(18f, fastest.getSpeed(), 1e-4);
        assertEquals(-118.05f, fastest.getGeoX(), 1e-4);
        assertEquals("B7", zoom.get(0).get(1).getId());
    }

    @Test
    public void hurricanesFeedBecomesHurricanesWithTrackAndCone() throws Exception {
        standIn.put(DATA + "hurricanes/" + T1 + ".xml", "<Hurricanes><Hurricane id=\"EP012012\" name=\"Ana\">"
                + "<Position lat=\"15.0\" lon=\"-105.6\" time=\"2012-06-15T00:00:00Z\" wind=\"80\" forecast=\"false\"/>"
                + "<Position lat=\"17.0\" lon=\"-109.0\" time=\"2012-06-16T12:00:00Z\" wind=\"85\" forecast=\"true\"/>"
                + "<Cone><Point lat=\"15.9\" lon=\"-107.2\"/><Point lat=\"19.5\" lon=\"-110.6\"/>"
                + "<Point lat=\"17.2\" lon=\"-111.6\"/></Cone></Hurricane></Hurricanes>");
        // the shipped season 5/15-11/30 is left out, so this runs on any date
        settings.getOverlays().get(GeoDataType.HURRICANE).setFilter(null);
        // Calls poll instead of byZoom because a hurricane holder splits storms and positions into
        // separate item lists.
        poll(GeoDataType.HURRICANE);
        IHurricaneItemsHolder items = (IHurricaneItemsHolder) updated.get(GeoDataType.HURRICANE).getGeoOverlayItemsHolder(
                GeoDataType.HURRICANE.getOverlayItemsFactory(app.getResources(), null, settings));

        assertEquals(1, items.getHurricaneItems().size());
        Hurricane ana = items.getHurricaneItems().get(0).getGeoObject();
        assertEquals("EP012012", ana.getId());
        assertEquals("Ana", ana.getName());
        // The track has one point per position, the forecast one included, and the cone keeps all
        // three points.
        assertEquals(2, ana.getTrack().getGeoPoints().size());
        assertEquals(3, ana.getForecastCone().getGeoPoints().size());
        // LatitudeE6 is degrees times 1e6, so the second cone point at 19.5 becomes 19500000.
        assertEquals(19500000, ana.getForecastCone().getGeoPoints().get(1).getLatitudeE6());
        assertEquals(2, items.getHurricanePositionOverlayItems().size());
        // Positions keep feed order, so index 1 is the forecast position and index 0 the observed
        // one.
        HurricanePosition forecast = items.getHurricanePositionOverlayItems().get(1).getGeoObject();
        assertTrue(forecast.isForecast());
        assertEquals(85f, forecast.getWindSpeed(), 1e-4);
        assertEquals(time(16, 12, 0), forecast.getTime());
        assertEquals("Ana", forecast.getName());
        assertFalse(items.getHurricanePositionOverlayItems().get(0).getGeoObject().isForecast());
    }

    /** The day so many days from today as the config writes it (M/d). */
    private static String day(int fromToday) {
        // Uses the default time zone. The format drops leading zeros, and day(1) is tomorrow.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("M/d").format(c.getTime());
    }

    /** The shipped config with overlays of tides above 0 ft and of hurricanes valid from since to upto. */
    private void overlays(String since, String upto) throws Exception {
        WxAppSettings config = new WxAppSettings();
        new WxAppConfigParser(config).parseConfigFile(app.getResources().openRawResource(R.raw.app_config));
        // The inline XML is parsed into the same config after the shipped file, so its hurricanes
        // and tides entries are read last.
        new WxAppConfigParser(config).parseConfigFile(new ByteArrayInputStream(("<Configuration><Overlays>"
                + "<Overlay ID=\"hurricanes\"><OverlayID>4</OverlayID><Name>Hurricanes</Name><ExcludeOptions><ValidDate>"
                + "<SinceDay>" + since + "</SinceDay><UpToDay>" + upto + "</UpToDay></ValidDate></ExcludeOptions></Overlay>"
                + "<Overlay ID=\"tides\"><OverlayID>7</OverlayID><Name>Tides</Name>"
                + "<ExcludeOptions><Height><LessOrEqual>0</LessOrEqual></Height></ExcludeOptions></Overlay>"
                + "</Overlays></Configuration>").getBytes("UTF-8")));
        // The next poll works with this config.
        settings.setAppSettings(config);
    }

    @Test
    public void excludeOptionsLeaveOutLowTidesAndHurricanesOutOfSeason() throws Exception {
        // The heights are -0.3, 3.9 and 0. With LessOrEqual 0, both -0.3 and the boundary value 0
        // are left out, and only the high tide remains.
        standIn.put(DATA + "tides/" + T1 + ".xml", "<Tides><Tide siteId=\"9410840\" name=\"Santa Monica\" lat=\"34.008\""
                + " lon=\"-118.500\"><Event time=\"06/15/2012 03:12\" type=\"Low\" height=\"-0.3\"/>"
                + "<Event time=\"06/15/2012 09:41\" type=\"High\" height=\"3.9\"/>"
                + "<Event time=\"06/15/2012 15:20\" type=\"Low\" height=\"0\"/></Tide></Tides>");
        standIn.put(DATA + "hurricanes/" + T1 + ".xml", "<Hurricanes><Hurricane id=\"EP012012\" name=\"Ana\">"
                + "<Position lat=\"15.0\" lon=\"-105.6\" time=\"2012-06-15T00:00:00Z\" wind=\"80\"/></Hurricane></Hurricanes>");
        // A window that starts and ends today, so the hurricane counts as in season.
        overlays(day(0), day(0));

        // the callout of the site lists the high tide alone
        Tide site = this.<Tide>byZoom(GeoDataType.TIDE).get(15).get(0);
        assertEquals(Arrays.asList("06/15/2012 09:41"), site.getTideTimes());
        assertEquals(Arrays.asList("High"), site.getTideTypes());
        assertEquals(Arrays.asList("3.9"), site.getTideHeights());

        // within the window the hurricane is drawn; with the window tomorrow, turned off and
        // on again, none
        assertEquals(1, hurricanesDrawn());
        // Moves the window to tomorrow alone, which puts today outside it.
        overlays(day(1), day(1));
        // Polling tides switches the hurricane overlay off through enableOnly. The next hurricane
        // poll switches it back on.
        poll(GeoDataType.TIDE);
        // Without this, hurricanesDrawn's poll would return at once with the holder delivered
        // before the window moved.
        updated.remove(GeoDataType.HURRICANE);
        assertEquals(0, hurricanesDrawn());
    }

    private int hurricanesDrawn() throws InterruptedException {
        poll(GeoDataType.HURRICANE);
        // Counts only storm items, not position items: 1 inside the window and 0 outside it.
        return ((IHurricaneItemsHolder) updated.get(GeoDataType.HURRICANE).getGeoOverlayItemsHolder(GeoDataType.HURRICANE
                .getOverlayItemsFactory(app.getResources(), null, settings))).getHurricaneItems().size();
    }

    /**
     * The feed lists a three-point warning lasting one hour, then a four-point watch lasting into
     * the next day.
     */
    private static final String WW_FEED = "<WatchWarnings>"
            + "<Box id=\"LAX-TOR-1\" type=\"Tornado Warning\" headline=\"Take cover\" start=\"2012-06-15T12:00:00Z\""
            + " end=\"2012-06-15T13:00:00Z\"><Point lat=\"34.20\" lon=\"-118.95\"/><Point lat=\"34.20\" lon=\"-118.40\"/>"
            + "<Point lat=\"34.02\" lon=\"-118.40\"/></Box>"
            + "<Box id=\"LAX-FFA-7\" type=\"Flash Flood Watch\" headline=\"Flood watch\" start=\"2012-06-15T12:00:00Z\""
            + " end=\"2012-06-16T06:00:00Z\"><Point lat=\"34.45\" lon=\"-118.30\"/><Point lat=\"34.40\" lon=\"-117.65\"/>"
            + "<Point lat=\"34.18\" lon=\"-117.70\"/><Point lat=\"34.22\" lon=\"-118.25\"/></Box></WatchWarnings>";

    private List<WatchWarningBox> boxes() {
        // Needs a WEATHER_ALERT entry in updated. getWarchWarningAreas is spelled as the interface
        // declares it.
        IWatchWarningAreasHolder areas = (IWatchWarningAreasHolder) updated.get(GeoDataType.WEATHER_ALERT)
                .getGeoOverlayItemsHolder(GeoDataType.WEATHER_ALERT.getOverlayItemsFactory(app.getResources(), null, settings));
        List<WatchWarningBox> result = new ArrayList<WatchWarningBox>();
        for (WatchWarningArea area : areas.getWarchWarningAreas()) {
            result.add(area.getGeoObject());
        }
        return result;
    }

    @Test
    public void watchWarningBoxesComeBackThroughTheBoundService() throws Exception {
        standIn.put(DATA + "ww_all/" + T1 + ".xml", WW_FEED);
        poll(GeoDataType.WEATHER_ALERT);
        assertTrue(updated.containsKey(GeoDataType.WEATHER_ALERT));

        List<WatchWarningBox> boxes = boxes();
        // the watch is drawn first, the more severe warning over it
        assertEquals(2, boxes.size());
        // The watch comes first although the feed lists the warning first.
        assertEquals("LAX-FFA-7", boxes.get(0).getId());
        WatchWarningBox warning = boxes.get(1);
        assertEquals("LAX-TOR-1", warning.getId());
        assertEquals("Tornado Warning", warning.getType());
        assertEquals("Take cover", warning.getHeadline());
        assertEquals(time(15, 12, 0), warning.getStartTime());
        assertEquals(time(15, 13, 0), warning.getEndTime());
        assertEquals(3, warning.getPolygon().getGeoPoints().size());
        // Dividing longitudeE6 by 1E6 gives degrees back, here -118.40 within 1e-5.
        assertEquals(-118.40, warning.getPolygon().getGeoPoints().get(2).getLongitudeE6() / 1E6, 1e-5);
        assertEquals(4, boxes.get(0).getPolygon().getGeoPoints().size());
    }

    @Test
    public void expiredFeatureListIsFetchedAgainAtMostAsOftenAsAllowed() throws Exception {
        // the features were loaded a while ago; the server has moved on to a newer time since
        startHolder();
        // The first load reads the capability at T1.
        holder.updateGeoFeaturesFromServer();
        // With the capability moved to T2 and the T1 buoy file removed, buoys can only come back
        // if the feature list is loaded again.
        capability(T2);
        standIn.remove(DATA + "buoys/" + T1 + ".xml");
        standIn.put(DATA + "buoys/" + T2 + ".xml", "<Buoys><Buoy name=\"Alpha\" lat=\"34.0\" lon=\"-119.0\"/></Buoys>");
        // the holder loads the feature list at most once in 1.3 s
        Thread.sleep(1400);
        // Clears the load made by startHolder's setup above, so only the loads of the poll below
        // are counted.
        holder.featureLoads = 0;

        // an overlay: one new load of the features, then the data of the new time
        poll(GeoDataType.BUOY);
        assertEquals(1, holder.featureLoads);
        assertTrue(updated.containsKey(GeoDataType.BUOY));

        // watches and warnings that stay missing: 8 new loads within the 10 attempts, then a failure
        holder.featureLoads = 0;
        // No ww_all file exists at any time in this test, so this type keeps failing until the
        // holder reports it.
        poll(GeoDataType.WEATHER_ALERT);
        assertTrue(failed.contains(GeoDataType.WEATHER_ALERT));
        assertEquals(8, holder.featureLoads);
    }

    @Test
    public void badParcelIsRequestedOnceMoreWithADownload() throws Exception {
        standIn.put(DATA + "ww_all/" + T1 + ".xml", WW_FEED);
        // the service holds fresh boxes of the category that no longer unmarshal
        Parcel bad = Parcel.obtain();
        // A class name that does not exist, so reading the parcel back cannot recreate the
        // collection.
        bad.writeString("com.example.NoSuchCollection");
        bad.writeInt(0);
        byte[] badBytes = bad.marshall();
        // marshall copies the bytes out first, so the parcel can go back to the pool before the
        // bytes are written.
        bad.recycle();
        // The file name has to match the one the service reads its stored ww_all boxes from.
        File stored = new File(app.getFilesDir(), "ww_1_ww_all.parcel");
        Files.write(stored.toPath(), badBytes);

        poll(GeoDataType.WEATHER_ALERT);
        // Despite the stored parcel, the update succeeds instead of failing.
        assertFalse(failed.contains(GeoDataType.WEATHER_ALERT));
        assertEquals(2, boxes().size());
        // the second request downloaded the boxes again in place of the stored ones
        assertFalse(Arrays.equals(badBytes, Files.readAllBytes(stored.toPath())));
    }
}
