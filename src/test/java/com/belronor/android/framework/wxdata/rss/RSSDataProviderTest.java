/*
 * Checks RSSDataProvider end to end. The provider is given a URL and a polling interval through
 * updateConfiguration, and a listener through registerListener. Feeds served by the standIn rule
 * reach onRSSUpdated, and a URL with nothing behind it reaches onRSSUpdateFailed. Polling also
 * keeps running for the remaining listener after another one unregisters. The tests wait with
 * AppStart.waitFor on the fields the listener writes.
 */
package com.belronor.android.framework.wxdata.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class RSSDataProviderTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Written by the listener callbacks and read by the conditions passed to AppStart.waitFor.
     */
    private RSSFeed feed;
    private int failures;

    private final RSSUpdateListener listener = new RSSUpdateListener() {
        public void onPreRSSUpdate() {
        }

        public void onRSSUpdated(RSSFeed f) {
            feed = f;
        }

        public void onRSSUpdateFailed() {
            failures++;
        }
    };

    private static String url(String path) {
        // Points at localhost on the rule's port, so the request URL and the links inside the feed
        // name the same server.
        return "http://localhost:" + StandInRule.PORT + "/" + path;
    }

    @Test
    public void feedReachesTheListenerAndAFailedFetchIsReported() throws Exception {
        standIn.put("rss/test.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Station news</title><link>" + url("rss/") + "</link>"
                + "<item><title>Storms tonight</title><link>" + url("rss/story1.html") + "</link>"
                + "<description><![CDATA[  <p>Heavy <b>rain</b> after dark.</p><img src=\"radar.png\"/>  ]]></description></item>"
                + "<item><title>Photo of the day</title><link>" + url("rss/story2.html") + "</link>"
                + "<description><![CDATA[<img src=\"sky.png\"/>]]></description></item>"
                + "</channel></rss>");
        RSSDataProvider provider = new RSSDataProvider();
        provider.updateConfiguration(url("rss/test.xml"), 60000);
        provider.registerListener(listener);
        AppStart.waitFor("the feed", () -> feed != null);

        assertEquals("Station news", feed.getTitle());
        List<RSSItem> items = feed.getItems();
        assertEquals(2, items.size());
        assertEquals("Storms tonight", items.get(0).getTitle());
        assertEquals(url("rss/story1.html"), items.get(0).getUrl());
        assertEquals("Heavy rain after dark.", items.get(0).getDescription());
        // A description of an image alone has no text.
        assertNull(items.get(1).getDescription());

        // Only this path fails, so failures reaching exactly 1 shows one failure report for the
        // changed URL.
        provider.updateConfiguration(url("rss/missing.xml"), 60000);
        AppStart.waitFor("the failure", () -> failures == 1);
    }

    private static String channel(String title) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title + "</title>"
                + "<item><title>Storms tonight</title><link>" + url("rss/story1.html") + "</link></item></channel></rss>";
    }

    @Test
    public void aListenerLeavingLeavesThePollingOfTheOtherRunning() throws Exception {
        standIn.put("rss/test.xml", channel("Morning news"));
        RSSDataProvider provider = new RSSDataProvider();
        // A 1000 ms interval, against 60000 ms in the first test, so a second poll comes soon
        // enough to wait for.
        provider.updateConfiguration(url("rss/test.xml"), 1000);
        RSSUpdateListener other = new RSSUpdateListener() {
            public void onPreRSSUpdate() {
            }

            public void onRSSUpdated(RSSFeed f) {
            }

            public void onRSSUpdateFailed() {
            }
        };
        provider.registerListener(listener);
        provider.registerListener(other);
        AppStart.waitFor("the feed", () -> feed != null);
        assertEquals("Morning news", feed.getTitle());

        provider.unregisterListener(other);
        standIn.put("rss/test.xml", channel("Evening news"));
        // The title can change only if polling went on for the first listener after the other one
        // left.
        AppStart.waitFor("the next poll", () -> "Evening news".equals(feed.getTitle()));
    }
}
