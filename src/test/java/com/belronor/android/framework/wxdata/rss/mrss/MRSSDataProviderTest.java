/*
 * Checks that MRSSDataProvider reads media RSS feeds from the StandInRule server and hands the
 * parsed items to a registered listener. The load helper applies the settings, registers the
 * listener, then polls until onRSSUpdated has stored a feed in the shared field. The first test
 * covers filtering media by the configured type and fetching thumbnails. The second points the
 * provider at a Brightcove feed by rewriting the configured URL. It then looks videos up through
 * ReadAPI, whose URL system property tearDown clears.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.wxdata.rss.RSSFeed;
import com.belronor.android.framework.wxdata.rss.RSSItem;
import com.belronor.android.framework.wxdata.rss.RSSUpdateListener;
import com.belronor.android.framework.wxdata.rss.mrss.bc.BrightcoveMRSSItem;
import com.belronor.android.framework.wxdata.rss.mrss.bc.BrightcoveViewCountPeriod;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;
import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;

@RunWith(RobolectricTestRunner.class)
public class MRSSDataProviderTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Written only by the listener's onRSSUpdated and read by load; it stays null until the first
     * update arrives, which is what the wait condition tests.
     */
    private RSSFeed feed;

    /**
     * Only onRSSUpdated acts; the pre-update and failure callbacks do nothing, so a failed update
     * leaves feed null and the wait in load never satisfied.
     */
    private final RSSUpdateListener listener = new RSSUpdateListener() {
        public void onPreRSSUpdate() {
        }

        public void onRSSUpdated(RSSFeed f) {
            feed = f;
        }

        public void onRSSUpdateFailed() {
        }
    };

    @After
    public void tearDown() {
        // Drops the ReadAPI URL that the Brightcove test sets, so a later test in the same JVM
        // does not inherit it.
        System.clearProperty(ReadAPI.URL_PROPERTY);
    }

    /**
     * The app's own video settings; their URL ends in videos.xml, which the Brightcove test
     * rewrites, and their type is the one the first test filters by.
     */
    private static MRSSVideoSettings configuredVideos() {
        return ((WeatherApp) RuntimeEnvironment.getApplication()).getSettingsAccessor().getMrssVideo();
    }

    /**
     * Returns the items of the first feed the listener receives; feed is never reset, so a second
     * load in the same test would return the earlier feed.
     */
    private List<RSSItem> load(MRSSDataProvider provider, MRSSVideoSettings settings) throws InterruptedException {
        provider.updateConfiguration(settings);
        provider.registerListener(listener);
        AppStart.waitFor("the video feed", () -> feed != null);
        return feed.getItems();
    }

    @Test
    public void itemsKeepOnlyTheConfiguredContentType() throws Exception {
        // The configured feed, with media of other types than the configured video/mp4.
        standIn.put("rss/videos.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:m=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><title>Morning</title>"
                + "<m:content url=\"http://localhost/a.mp4\" type=\"video/mp4\" duration=\"95\" width=\"320\"/>"
                + "<m:content url=\"http://localhost/a.flv\" type=\"video/x-flv\" duration=\"95\"/>"
                + "<m:thumbnail url=\"http://localhost:" + StandInRule.PORT + "/rss/thumb1.png\"/></item>"
                + "<item><title>Evening</title><m:content url=\"http://localhost/b.flv\" type=\"video/x-flv\"/>"
                + "<m:thumbnail url=\"http://localhost:" + StandInRule.PORT + "/rss/none.png\"/></item>"
                + "</channel></rss>");
        // Morning has one video/mp4 and one x-flv content, and only the mp4 one survives, so
        // getContent reports its URL, duration 95 and width 320; Evening has only x-flv, so it
        // keeps no content.
        List<RSSItem> items = load(new MRSSDataProvider(), configuredVideos());

        assertEquals(2, items.size());
        MRSSItem morning = (MRSSItem) items.get(0);
        assertEquals("http://localhost/a.mp4", morning.getContent().getUrl());
        assertEquals(95, morning.getContent().getDuration());
        assertEquals(320, morning.getContent().getWidth());
        assertNotNull(morning.getThumbnail().getImage());
        MRSSItem evening = (MRSSItem) items.get(1);
        assertNull(evening.getContent());
        // A thumbnail that can't be had leaves the item without an image.
        assertNull(evening.getThumbnail().getImage());
    }

    @Test
    public void brightcoveFeedFillsViewCountAndErrorAndFindsTheVideo() throws Exception {
        MRSSVideoSettings settings = configuredVideos();
        // A copy of the app settings with only the file name changed and a read token added; with
        // the token set, the items come back as BrightcoveMRSSItem, as the casts below expect.
        MRSSVideoSettings bc = new MRSSVideoSettings();
        bc.setUrl(settings.getUrl().replace("videos.xml", "bc_videos.xml"));
        bc.setVideoType(settings.getVideoType());
        bc.setPolling(settings.getPolling());
        bc.setBrightcoveToken("read-token");
        MRSSDataProvider provider = new MRSSDataProvider();
        List<RSSItem> items = load(provider, bc);

        assertEquals(2, items.size());
        BrightcoveMRSSItem first = (BrightcoveMRSSItem) items.get(0);
        // These values come from bc_videos.xml on the server, which this test does not put.
        assertEquals(3001, first.getTitleId());
        assertEquals("2001", first.getPlaylistId());
        assertTrue(first.isEmbeddable());
        assertEquals(42, first.getViewCount().getCount());
        assertEquals(BrightcoveViewCountPeriod.DAY, first.getViewCount().getPeriod());
        assertNull(first.getError());
        BrightcoveMRSSItem second = (BrightcoveMRSSItem) items.get(1);
        // The second item carries an error in place of a view count.
        assertNull(second.getViewCount());
        assertEquals(404, second.getError().getCode());
        assertEquals("Video not available", second.getError().getMessage());

        // Set only now, just before the lookups that go through ReadAPI, and aimed at the rule's
        // server port.
        System.setProperty(ReadAPI.URL_PROPERTY, "http://localhost:" + StandInRule.PORT + "/brightcove/");
        Video video = provider.findVideoById(first.getTitleId());
        assertEquals("Morning forecast", video.getName());
        assertEquals(1, video.getRenditions().size());
        // An unknown video gives nothing.
        assertNull(provider.findVideoById(second.getTitleId()));
    }
}
