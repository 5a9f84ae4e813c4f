/*
 * Checks SponsorImageController's disk cache. A downloaded image is stored in the sponsor_image
 * directory under a name that is its valid-until time in milliseconds. It is reused while that
 * time is ahead and replaced once it has passed. setUp makes the controller's async work run on
 * the calling thread. Each request builds a new controller, calls it and idles the main looper, so
 * the callbacks have run before the asserts. The callback keeps the last image shown and counts
 * the not-available calls.
 */
package com.belronor.android.framework.wxdata.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

@RunWith(RobolectricTestRunner.class)
public class SponsorImageControllerTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private SponsorImageConfig config;
    private File cacheDir;
    private Bitmap shown;
    private int notAvailable;

    /**
     * request resets shown, but notAvailable keeps counting across requests.
     */
    private final SponsorImageController.SponsorImageCallback callback = new SponsorImageController.SponsorImageCallback() {
        public void onSponsorImageReady(Bitmap sponsorImage) {
            shown = sponsorImage;
        }

        public void onSponsorImageNotAvailable() {
            notAvailable++;
        }
    };

    @Before
    public void setUp() {
        WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
        config = app.getSettingsAccessor().getSponsorImageConfig();
        cacheDir = new File(app.getFilesDir(), "sponsor_image");
        // The controller's background work runs at once, so each request is done after one idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A new controller is used for each request, so only the disk cache links one request to the
     * next.
     */
    private void request() {
        shown = null;
        new SponsorImageController(config).requestSponsorImage(callback);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Exactly one cached file is required; none or several fails the test.
     */
    private String cachedName() {
        String[] names = cacheDir.list();
        assertNotNull(names);
        assertEquals(1, names.length);
        return names[0];
    }

    @Test
    public void imageIsDownloadedCachedUnderItsValidUntilNameAndReusedWhileValid() throws Exception {
        long before = System.currentTimeMillis();
        request();
        long after = System.currentTimeMillis();
        // The first request has nothing cached, so it reports not available once even though the
        // download succeeds.
        assertEquals(1, notAvailable);
        long validUntil = Long.parseLong(cachedName());
        // The name is the download time plus the polling interval. For example, with before 1000,
        // after 1050 and an interval of 60000, the name lies between 61000 and 61050.
        assertTrue(validUntil >= before + config.getPollingInterval() && validUntil <= after + config.getPollingInterval());

        // While valid it is shown from the disk; the server is not asked (its image is gone, and
        // a download would have cleared the cache).
        byte[] image = Files.readAllBytes(standIn.file("sponsor/sponsor.png").toPath());
        // The bytes are kept first, so the image can be put back further down.
        standIn.remove("sponsor/sponsor.png");
        request();
        assertNotNull(shown);
        assertEquals(String.valueOf(validUntil), cachedName());

        // Once out of date it is still shown, and a new one is downloaded in its place.
        File expired = new File(cacheDir, String.valueOf(System.currentTimeMillis() - 1000));
        // Renaming the file to a time 1 s in the past makes the cached image expired.
        assertTrue(new File(cacheDir, cachedName()).renameTo(expired));
        Files.write(standIn.file("sponsor/sponsor.png").toPath(), image);
        request();
        assertNotNull(shown);
        // The count is unchanged because the expired image was still shown.
        assertEquals(1, notAvailable);
        // The single file now has a future name, so the expired one was replaced.
        assertTrue(Long.parseLong(cachedName()) > System.currentTimeMillis());
    }
}
