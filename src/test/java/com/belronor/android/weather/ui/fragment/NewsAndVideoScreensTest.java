/*
 * Opens the news, video, web page and help tabs of the main activity by navigation index, with an
 * empty report and feeds served by the StandInRule under rss/. The list tests wait until the feed
 * has loaded, fill the rows through the shadow ListView and check the header row and item texts.
 * They then tap an item and check what it opens: a WebView loading the story's link, or a view
 * intent for the video. Each list test then leaves the item and returns, checking the adapter
 * still holds the loaded items. The web and help tabs check only the URL last loaded.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.weather.testutil.Master.navigate;
import static com.belronor.android.weather.testutil.Master.waitUntil;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.startWithReport;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;

/**
 * The news feed, the video feed and the web pages of the tabs, as the shipped config names them on
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndVideoScreensTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private MasterActivity start() throws Exception {
        // An empty report body; these tests assert only on feeds and pages.
        return startWithReport(standIn, "");
    }

    @Test
    public void newsListThenTheTappedStory() throws Exception {
        // The first story has a description and the second has none, which the check at 404 relies
        // on.
        standIn.put("rss/news.xml", "<rss version=\"2.0\"><channel><title>Weather Blog</title>"
                + "<item><title>Storms this weekend</title><link>http://localhost:8765/rss/s1.html</link>"
                + "<description>Heavy rain on Saturday.</description></item>"
                + "<item><title>A dry week</title><link>http://localhost:8765/rss/s2.html</link></item>"
                + "</channel></rss>");
        MasterActivity activity = start();

        navigate(activity, 10);
        ListView list = (ListView) activity.findViewById(R.id.rss_list);
        // The header row comes first.
        waitUntil("the stories", () -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("Weather Blog", text(list.getChildAt(0), R.id.video_list_header));
        assertEquals("Storms this weekend", text(list.getChildAt(1), R.id.rss_item_title));
        assertEquals("Heavy rain on Saturday.", text(list.getChildAt(1), R.id.rss_item_details));
        // The second story has no description, so its details view is GONE instead of showing
        // empty text.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.rss_item_details).getVisibility());

        // Position 2 is the second story, because position 0 is the header row.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        WebView story = (WebView) activity.findViewById(R.id.rss_details_view);
        assertEquals("http://localhost:8765/rss/s2.html", shadowOf(story).getLastLoadedUrl());

        // Back on the list, the stories are still there.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // The list is looked up again after going back, and its count is read with no wait, so the
        // three rows must already be there when the list returns.
        assertEquals(3, ((ListView) activity.findViewById(R.id.rss_list)).getAdapter().getCount());
    }

    @Test
    public void videosListPlaysTheTappedVideo() throws Exception {
        // The media:content element supplies the video's URL; the media namespace must be declared
        // for the prefix to parse.
        standIn.put("rss/videos.xml", "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Weather Videos</title><item><title>Morning forecast</title>"
                + "<description>Today and the weekend.</description>"
                + "<media:content url=\"http://localhost:8765/rss/v1.mp4\" type=\"video/mp4\" medium=\"video\"/>"
                + "</item></channel></rss>");
        MasterActivity activity = start();

        navigate(activity, 5);
        ListView list = (ListView) activity.findViewById(R.id.video_list);
        // Two rows: the header and the single video.
        waitUntil("the videos", () -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        assertEquals("Weather Videos", text(list.getChildAt(0), R.id.video_list_header));
        assertEquals("Morning forecast", text(list.getChildAt(1), R.id.video_item_title));
        assertEquals("Today and the weekend.", text(list.getChildAt(1), R.id.video_item_details));

        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://localhost:8765/rss/v1.mp4", play.getDataString());
        assertEquals("video/*", play.getType());

        // To the map and back: the videos are still there.
        navigate(activity, 1);
        navigate(activity, 5);
        // Read right away with no wait, so the list must already hold both rows when the tab is
        // shown again.
        assertEquals(2, ((ListView) activity.findViewById(R.id.video_list)).getAdapter().getCount());
    }

    @Test
    public void webPageTabShowsItsPage() throws Exception {
        MasterActivity activity = start();

        navigate(activity, 9);
        WebView page = (WebView) activity.findViewById(R.id.web_page_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        // A page is configured for this tab, so the no-page view is hidden and the WebView is
        // shown.
        assertEquals(View.GONE, activity.findViewById(R.id.web_page_no_page).getVisibility());
        assertEquals("http://localhost:8765/web/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void helpTabShowsTheHelpPage() throws Exception {
        MasterActivity activity = start();

        navigate(activity, 6);
        WebView page = (WebView) activity.findViewById(R.id.web_page_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://localhost:8765/help/help.html", shadowOf(page).getLastLoadedUrl());
    }
}
