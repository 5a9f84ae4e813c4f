/*
 * Checks CompositeAnalyticsProvider by reading what its providers log under the FLURRY and
 * OMNITURE tags through Robolectric's ShadowLog. One test runs the app's own providers through a
 * page change. The others build providers straight from AnalyticsSettings through the flurry and
 * omniture helpers. Each check clears the log first, so only later calls count. The exception test
 * swaps the JVM-wide default uncaught exception handler and restores it in finally.
 */
package com.belronor.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.helpers.AnalyticsSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsType;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics as the app builds them from the config: one provider per Analytics element (the
 * shipped config names Flurry and Omniture), each told of every page opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositeAnalyticsProviderTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Log tags under which the two providers' calls are recorded; messages reads them back.
     */
    private static final String FLURRY = "FlurryAgent(stand-in)";
    private static final String OMNITURE = "AppMeasurement(stand-in)";

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        // Messages come back in the order they were logged, so list equality checks order and
        // count as well.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void pageOpenReachesEachConfiguredProvider() {
        MasterActivity activity = Master.start();
        // Clearing after start drops what the providers logged while the app started, leaving only
        // the page change.
        ShadowLog.clear();

        Master.navigate(activity, 2);

        // The shipped config names the ten-day tab "tenday".
        assertEquals(Collections.singletonList("onEvent: Page:tenday"), messages(FLURRY));
        List<String> tracked = messages(OMNITURE);
        assertEquals(1, tracked.size());
        assertTrue(tracked.get(0), tracked.get(0).contains(" pageName=tenday"));
    }

    @Test
    public void flurryNeedsItsKeyAndReportsUncaughtExceptionsBeforeHandingThemOn() {
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler before = (t, e) -> handedOn.add(e);
        // previous is kept for the finally block. before records every throwable that reaches it,
        // so the test can see what the provider hands on.
        Thread.setDefaultUncaughtExceptionHandler(before);
        try {
            ShadowLog.clear();
            CompositeAnalyticsProvider noKey = new CompositeAnalyticsProvider(flurry(""), app);
            // With an empty key the provider logs nothing and leaves the default handler as it
            // was.
            noKey.onStartSession(app);
            noKey.onPageOpen(ApplicationScreenDetails.MAP);
            assertEquals(Collections.emptyList(), messages(FLURRY));
            assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

            CompositeAnalyticsProvider withKey = new CompositeAnalyticsProvider(flurry("KEY"), app);
            withKey.onStartSession(app);
            ShadowLog.clear();
            IllegalStateException crash = new IllegalStateException("boom");
            // After a session with a key, the default handler is the provider's own. It logs
            // onError with Uncaught, the throwable's toString (java.lang.IllegalStateException:
            // boom) and its class name, then passes the same throwable on to before.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList("onError: Uncaught, " + crash + ", " + crash.getClass().getName()),
                    messages(FLURRY));
            assertEquals(Collections.singletonList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void omnitureWithoutPageMappingTracksByRawNames() {
        // These settings hold only the account and prop1, filled from the page-or-content-type
        // token, with no page mapping.
        CompositeAnalyticsProvider analytics = omniture("prop1", "%%page_or_content_type%%");
        ShadowLog.clear();

        analytics.onPageOpen(ApplicationScreenDetails.TEN_DAYS_FORECAST);
        analytics.onVideoPlayed("http://localhost:8765/v/1.mp4", "Storm");
        analytics.onRSSItemOpened("http://localhost:8765/rss/s1.html", "Rain");

        List<String> tracked = messages(OMNITURE);
        assertEquals(3, tracked.size());
        // Without a mapping the page goes out under its raw name, tenday, and prop1 takes video
        // for a video and news for an RSS item.
        assertTrue(tracked.get(0), tracked.get(0).contains(" pageName=tenday"));
        assertTrue(tracked.get(1), tracked.get(1).contains(" prop1=video"));
        assertTrue(tracked.get(2), tracked.get(2).contains(" prop1=news"));
    }

    @Test
    public void contentTitleWithDollarSignIsTrackedAsWritten() {
        CompositeAnalyticsProvider analytics = omniture("prop2", "%%content_title%%");
        ShadowLog.clear();

        analytics.onRSSItemOpened("http://localhost:8765/rss/s1.html", "Gas at $3 after the storm");

        List<String> tracked = messages(OMNITURE);
        assertEquals(1, tracked.size());
        // The dollar sign must appear as written; a regex replacement would read $3 as a group
        // reference.
        assertTrue(tracked.get(0), tracked.get(0).contains(" prop2=Gas at $3 after the storm"));
    }

    /**
     * Builds a provider from one settings entry with an account and a single field mapped to a
     * template token.
     */
    private static CompositeAnalyticsProvider omniture(String field, String value) {
        ConfigParameters parameters = new ConfigParameters();
        parameters.put("account", "standinaccount");
        parameters.put(field, value);
        return new CompositeAnalyticsProvider(
                Collections.singleton(new AnalyticsSettings(AnalyticsType.OMNITURE, parameters)),
                (WeatherApp) RuntimeEnvironment.getApplication());
    }

    private static Set<AnalyticsSettings> flurry(String key) {
        ConfigParameters parameters = new ConfigParameters();
        parameters.put("key", key);
        return Collections.singleton(new AnalyticsSettings(AnalyticsType.FLURRY, parameters));
    }
}
