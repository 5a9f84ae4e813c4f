/*
 * Every test starts from settings.json, which names a radar tile layer with max zoom 9 and a buoys
 * geo layer, plus a two-frame capability that tests may replace before startService. Requests
 * reach the TileBindingService as request processors carrying an id. Results come back as Messages
 * to a main-looper Handler, which copies them into a shared list. await and whats pick them out by
 * arg1, the request id, and what. In these tests, what 1 marks a downloaded static tile, 4 a cache
 * hit, 2 an animation frame, 3 completion and -1 failure.
 */
package com.belronor.android.framework.wxdata.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30OverlayDataHolder;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MapApplication;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.google.android.maps.GeoPoint;

/**
 * The weather layer tiles: the Tessera settings and capability from the stand-in, static and
 * looped tile requests through the tile binding service, its cache and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TileLayersTest {

    /**
     * Radar tile path on the server; frame time, then zoom/x/y.png follow, matching the request
     * URLs checked below.
     */
    private static final String TILES = "tiles/en-us/data/radar/";

    @Rule
    public StandInRule standIn = new StandInRule();

    private MapApplication app;
    private MapSettingsAccessor settings;
    private Layer radar;
    private Tessera30OverlayDataHolder holder;
    private TileBindingService service;
    /**
     * Iterated only inside synchronized blocks, since the synchronized wrapper does not guard its
     * iterators.
     */
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        app = (MapApplication) RuntimeEnvironment.getApplication();
        settings = app.getSettingsAccessor();
        radar = settings.getMapLayers().get("radar");
        // Message.obtain(msg) copies what, arg1, arg2 and obj, because the looper recycles the
        // original once handleMessage returns.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        standIn.put("tessera/settings.json", "{\"layers\":["
                + "{\"_\":\"tile\",\"id\":\"radar\",\"label\":\"Radar\",\"maxZoom\":9},"
                + "{\"_\":\"geo\",\"id\":\"buoys\",\"label\":\"Buoys\",\"maxZoom\":16}]}");
        // Two radar frames: 14:00 with cipher c0 and 14:10 with c1.
        capability("201206151400", "201206151410");
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Tests that never call startService leave service null.
            service.releaseResources(true);
        }
    }

    /** A capability with the radar frames of the times (cipher "c" + index) and one geo layer. */
    private void capability(String... times) throws Exception {
        // Example: capability("201206151400", "201206151410") builds two frame objects with
        // ciphers "c0" and "c1", each with iterations [1000,3], joined by a comma before every
        // frame but the first.
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < times.length; i++) {
            frames.append(i > 0 ? "," : "").append("{\"t\":\"").append(times[i])
                    .append("\",\"c\":\"c").append(i).append("\",\"i\":[1000,3]}");
        }
        standIn.put("tessera/capability.json", "{\"s\":[7,9],\"uri\":\"data\",\"layers\":["
                + "{\"_\":\"tile\",\"e\":\"png\",\"n\":\"radar\",\"v\":[" + frames + "]},"
                + "{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"buoys\",\"v\":[{\"t\":\"201206151400\",\"c\":\"g\",\"i\":[5]}]}]}");
    }

    private void putPng(String path) throws Exception {
        // A small valid PNG with one pixel set, written straight into the rule's file tree so the
        // server can serve it as a tile.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The tile path has several directory levels that do not exist yet, so they are created
        // before the write.
        standIn.file(path).getParentFile().mkdirs();
        Files.write(standIn.file(path).toPath(), png.toByteArray());
    }

    private static long time(int hour, int minute) {
        // clear() drops the current seconds and milliseconds that getInstance carries, so the
        // result equals the minute-exact frame times parsed from the capability.
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2012, java.util.Calendar.JUNE, 15, hour, minute);
        return c.getTimeInMillis();
    }

    private void startService() {
        // Built fresh in each test, after any capability change the test has made.
        holder = new Tessera30OverlayDataHolder(app, settings);
        service = new TileBindingService(settings, app, holder);
    }

    /**
     * xy holds x,y pairs: tiles(8, 42, 101, 43, 101) gives tiles (42,101) and (43,101) at zoom 8,
     * all with the same GeoPoint and opaque transparency.
     */
    private static List<TileOverlayItem> tiles(int zoom, int... xy) {
        List<TileOverlayItem> items = new ArrayList<TileOverlayItem>();
        for (int i = 0; i < xy.length; i += 2) {
            items.add(new TileOverlayItem(new GeoPoint(34000000, -118000000),
                    new TileDescriptor(xy[i], xy[i + 1], zoom), LayerTransparency.OPAQUE));
        }
        return items;
    }

    /** Runs the main looper until the request sends the message, at most 10 s. */
    private Message await(int what, int requestId) throws InterruptedException {
        // 1000 rounds of 10 ms give the limit; each round first runs pending main-looper work so
        // the handler can record what the workers posted.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (messages) {
                for (Message m : messages) {
                    if (m.what == what && m.arg1 == requestId) {
                        return m;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No message " + what + " for request " + requestId + " in " + messages);
    }

    /**
     * The whats of one request in arrival order, so tests can assert exact sequences such as [1,
     * 1, 1, 1, 3].
     */
    private List<Integer> whats(int requestId) {
        List<Integer> result = new ArrayList<Integer>();
        synchronized (messages) {
            for (Message m : messages) {
                if (m.arg1 == requestId) {
                    result.add(m.what);
                }
            }
        }
        return result;
    }

    private void setNetwork(int type, String typeName) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // the app tells the connection by its type name, which the shadow leaves unset
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        // Makes this the active network the service sees, which decides how many animation frames
        // it loads.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void settingsAndCapabilityGiveTheLayersAndTheirTimes() {
        startService();
        holder.updateActiveTiles(radar);

        // Only the radar layer was updated, so only it is active.
        assertEquals(Collections.singleton("radar"), holder.getActiveLayerIDsInDrawSequence());
        // newest frame first; the max zoom comes from the settings
        assertEquals(time(14, 10), holder.getClosestToCurrentTimeTileTime());
        assertEquals(time(14, 10), holder.getTileMapTimeByVersionIndex(0));
        assertEquals(time(14, 0), holder.getTileMapTimeByVersionIndex(1));
        // An index past the two frames gives 0, not an exception.
        assertEquals(0, holder.getTileMapTimeByVersionIndex(2));
        assertEquals(9, holder.getTileMapsMaxZoomLevel());
        // the frames took the cache modifiers in turn (7, 9), the geo layer the next one
        assertEquals("http://localhost:8765/tiles/en-us/data/radar/201206151410/8/42/101.png"
                + "?cm=9&cipher=c1&iterations=1000,3&key=standin-shared-key&member=standin-member",
                holder.getTileMapRequestUrlForNextServer(42, 101, 8, "radar"));
        // Version index 1 picks the older frame, 14:00, with cipher c0 and modifier 7.
        assertEquals("http://localhost:8765/tiles/en-us/data/radar/201206151400/8/42/101.png"
                + "?cm=7&cipher=c0&iterations=1000,3&key=standin-shared-key&member=standin-member",
                holder.getTileMapRequestUrlForNextServer(42, 101, 8, 1, "radar"));
        assertEquals("http://localhost:8765/tiles/en-us/data/buoys/201206151400.xml"
                + "?cm=7&cipher=g&iterations=5&key=standin-shared-key&member=standin-member",
                holder.getGeoDataRequestUrl("buoys"));
        // A layer absent from the capability gives no URL.
        assertNull(holder.getGeoDataRequestUrl("tides"));
    }

    @Test
    public void aGeoLayerWithModelRunsAloneLeavesTheOtherLayersLoaded() throws Exception {
        // A lightning geo layer given as model runs comes first, with one radar frame and buoys
        // after it.
        standIn.put("tessera/capability.json", "{\"s\":[7,9],\"uri\":\"data\",\"layers\":["
                + "{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"lightning\",\"m\":[{\"t\":\"201206151200\","
                + "\"v\":[{\"t\":\"201206151500\",\"c\":\"m\",\"i\":[2]}]}]},"
                + "{\"_\":\"tile\",\"e\":\"png\",\"n\":\"radar\",\"v\":[{\"t\":\"201206151410\",\"c\":\"c0\",\"i\":[1000,3]}]},"
                + "{\"_\":\"geo\",\"e\":\"xml\",\"n\":\"buoys\",\"v\":[{\"t\":\"201206151400\",\"c\":\"g\",\"i\":[5]}]}]}");
        startService();
        holder.updateActiveTiles(radar);

        assertEquals(time(14, 10), holder.getClosestToCurrentTimeTileTime());
        // Buoys now gets cm=9, where it had 7 with two radar frames, so the modifier sequence
        // depends on which layers come before it.
        assertEquals("http://localhost:8765/tiles/en-us/data/buoys/201206151400.xml"
                + "?cm=9&cipher=g&iterations=5&key=standin-shared-key&member=standin-member",
                holder.getGeoDataRequestUrl("buoys"));
        assertNull(holder.getGeoDataRequestUrl("lightning"));
    }

    @Test
    public void staticRequestDownloadsTheVisibleTilesCachesThemAndServesTheNextFromTheCache() throws Exception {
        // A 2x2 block of tiles at zoom 8, all in the 14:10 frame.
        for (String tile : new String[] { "8/42/101", "8/43/101", "8/42/102", "8/43/102" }) {
            putPng(TILES + "201206151410/" + tile + ".png");
        }
        startService();
        List<TileOverlayItem> first = tiles(8, 42, 101, 43, 101, 42, 102, 43, 102);
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(1, radar, 8, first, handler, service));

        // The completion message (what 3) carries the tile time in obj as a Long.
        assertEquals(time(14, 10), ((Long) await(3, 1).obj).longValue());
        // One what-1 message per downloaded tile, then the completion.
        assertEquals(Arrays.asList(1, 1, 1, 1, 3), whats(1));
        for (TileOverlayItem item : first) {
            assertTrue(item.isDrawableSet());
            assertEquals(time(14, 10), item.getTileTime());
        }
        // Downloaded tiles are stored in the app's private files as
        // _t_<layer>_<x>_<y>_<zoom>_<time in ms>.png.
        List<String> files = Arrays.asList(app.fileList());
        for (String name : new String[] { "42_101", "43_101", "42_102", "43_102" }) {
            assertTrue(files.toString(), files.contains("_t_radar_" + name + "_8_" + time(14, 10) + ".png"));
        }

        // the server loses the tiles: the next request of the area is served from the cache
        for (String tile : new String[] { "8/42/101", "8/43/101", "8/42/102", "8/43/102" }) {
            standIn.remove(TILES + "201206151410/" + tile + ".png");
        }
        // Two of the four tiles just cached; with the server files gone, a drawable can only come
        // from the cache, and the request reports a single 4 then 3.
        List<TileOverlayItem> second = tiles(8, 42, 101, 43, 102);
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(2, radar, 8, second, handler, service));
        await(3, 2);
        assertEquals(Arrays.asList(4, 3), whats(2));
        assertTrue(second.get(0).isDrawableSet());
        assertTrue(second.get(1).isDrawableSet());
    }

    @Test
    public void aCachedTileWhoseFileIsGoneIsDownloadedAgain() throws Exception {
        putPng(TILES + "201206151410/8/42/101.png");
        startService();
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(1, radar, 8, tiles(8, 42, 101), handler, service));
        await(3, 1);

        // the file of the cached tile is gone from the storage
        assertTrue(app.deleteFile("_t_radar_42_101_8_" + time(14, 10) + ".png"));
        List<TileOverlayItem> again = tiles(8, 42, 101);
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(2, radar, 8, again, handler, service));
        await(3, 2);
        // With the file gone, the cached entry is not used: the tile is downloaded again (what 1)
        // before the completion.
        assertEquals(Arrays.asList(1, 3), whats(2));
        assertTrue(again.get(0).isDrawableSet());
    }

    @Test
    public void animationRequestYieldsOneFramePerTimeUpToTheLimitOfTheConnection() throws Exception {
        // Seven frames ten minutes apart, from 14:00 to 15:00.
        String[] times = { "201206151400", "201206151410", "201206151420", "201206151430", "201206151440",
                "201206151450", "201206151500" };
        for (String t : times) {
            putPng(TILES + t + "/7/21/50.png");
        }
        // Replaces the two-frame capability from setUp before startService, so the holder sees all
        // seven times.
        capability(times);
        startService();

        // mobile: 5 frames, the newest five times, oldest first
        setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        List<TileOverlayItem> tile = tiles(7, 21, 50);
        service.updateActiveTiles(new AnimationTileUpdatingRequestProcessor(1, radar, 7, tile, handler, service));
        assertEquals(time(15, 0), ((Long) await(3, 1).obj).longValue());
        // One what-2 message per looped frame, five in all, then the completion carrying the
        // newest time, 15:00.
        assertEquals(Arrays.asList(2, 2, 2, 2, 2, 3), whats(1));
        long[] frames = new long[5];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = tile.get(0).getFrameTime(f);
        }
        assertArrayEquals(new long[] { time(14, 20), time(14, 30), time(14, 40), time(14, 50), time(15, 0) }, frames);
        // Frame index 5 is past the five loaded, so it gives 0.
        assertEquals(0, tile.get(0).getFrameTime(5));

        // WiFi allows 10: all 7 times are looped
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        // A fresh tile list, since the previous items already hold the mobile frames.
        tile = tiles(7, 21, 50);
        service.updateActiveTiles(new AnimationTileUpdatingRequestProcessor(2, radar, 7, tile, handler, service));
        await(3, 2);
        // Seven times are fewer than the limit of 10, so every one gets a frame, from 14:00 at
        // index 0 to 15:00 at index 6.
        assertEquals(Arrays.asList(2, 2, 2, 2, 2, 2, 2, 3), whats(2));
        assertEquals(time(14, 0), tile.get(0).getFrameTime(0));
        assertEquals(time(15, 0), tile.get(0).getFrameTime(6));
    }

    @Test
    public void zoomAboveTheMaximumOfTheLayerDropsTheRequest() throws Exception {
        // The tile file exists, so the drop below comes from the zoom limit of 9 and not from a
        // missing tile.
        putPng(TILES + "201206151410/10/170/406.png");
        startService();
        List<TileOverlayItem> tile = tiles(10, 170, 406);
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(1, radar, 10, tile, handler, service));
        // No request is kept, so restarting has nothing to run; no messages, no drawable and no
        // worker pool follow.
        assertNull(service.getRequest());
        service.restartLastRequestProcessing();
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());
        assertFalse(tile.get(0).isDrawableSet());
        assertNull(service.getWorkerThreadPool());
    }

    @Test
    public void corruptPngIsRetriedAndReported() throws Exception {
        // decode as Android does: bytes that are no image give no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // One good tile at 42/101, and an HTML body served as the tile at 43/101.
        putPng(TILES + "201206151410/8/42/101.png");
        standIn.put(TILES + "201206151410/8/43/101.png", "<html>not a tile</html>");
        startService();
        List<TileOverlayItem> tiles = tiles(8, 42, 101, 43, 101);
        service.updateActiveTiles(new StaticTileUpdatingRequestProcessor(1, radar, 8, tiles, handler, service));

        // The failure message (what -1) for request 1 has arg2 0, and no completion message is
        // ever sent.
        assertEquals(0, await(-1, 1).arg2);
        assertFalse(whats(1).contains(3));
        assertTrue(tiles.get(0).isDrawableSet());
        assertFalse(tiles.get(1).isDrawableSet());
        // The tile that failed to decode is not written to the cache.
        assertFalse(Arrays.asList(app.fileList()).contains("_t_radar_43_101_8_" + time(14, 10) + ".png"));
        boolean retried = false;
        // The log shows the download was retried up to its 10-attempt limit before giving up.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExecuteActionUtils")) {
            retried |= item.msg.equals("Failed to download tile image after 10 attempts");
        }
        assertTrue(retried);
    }
}
