/*
 * Starts MasterActivity through the Master helpers and checks the ad holder on each tab: it is
 * visible with the ad's view while an ad loads, then hidden and emptied when the ad yields nothing
 * or its image fails. Some tests change the shipped tab ads before the activity starts. Others use
 * reflection to swap a provider's private manager or to inspect the SDK's listener fields.
 */
package com.belronor.android.framework.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.settings.helpers.AdvertisingType;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;
import com.mads.sdk.ImageAdDownloadFailure;
import com.medialets.advertising.AdManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The banner ad of each tab, as the main activity shows it (shipped config: the map tab names
 * MADS, the videos tab the sponsor image, the alerts tab no ad).
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewControllerTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void eachTabShowsTheAdItsSettingsName() {
        MasterActivity activity = Master.start();
        final ViewGroup holder = (ViewGroup) activity.findViewById(R.id.ad_holder);

        Master.navigate(activity, 5);
        // Tab 5's ad must be an image view whose bitmap has the sponsor file's size, 120 by 40
        // pixels.
        assertEquals(View.VISIBLE, holder.getVisibility());
        final ImageView image = (ImageView) holder.getChildAt(0);
        Master.waitUntil("the sponsor image", () -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // stubs/data/sponsor/sponsor.png
        assertEquals(120, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());

        // The MADS stand-in delivers no ad: its view is put up, then the holder is hidden.
        activity.getNavigator().navigateTo(1);
        // Right after navigating, the holder is still visible and holds the MADS view, a
        // LinearLayout; it is hidden and emptied only when the no-ad answer arrives.
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(holder.getChildAt(0) instanceof LinearLayout);
        Master.waitUntil("the MADS no-ad answer", () -> holder.getVisibility() == View.GONE);
        assertEquals(0, holder.getChildCount());

        // A tab without an ad shows none.
        Master.navigate(activity, 5);
        // Tab 5 filled the holder with an image just before, so tab 4 must clear it rather than
        // merely find it empty.
        Master.navigate(activity, 4);
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void mapTabBannerShowsUnderTheMap() {
        Tabs tabs = ((WeatherApp) RuntimeEnvironment.getApplication()).getSettingsAccessor().getTabs();
        // Gives the map tab tab 5's ad before the activity starts, so the map screen opens with
        // the sponsor image.
        tabs.get(1).setAd(tabs.get(5).getAd());
        MasterActivity activity = Master.start();
        final ViewGroup holder = (ViewGroup) activity.findViewById(R.id.ad_holder);

        Master.waitUntil("the sponsor image", () -> holder.getChildCount() > 0
                && ((ImageView) holder.getChildAt(0)).getDrawable() != null);
        // One second of main-looper time lets the holder be laid out, so its height and position
        // are real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(holder.isShown() && holder.getHeight() > 0);
        // The map content must end at or above the holder's top, so the banner never covers the
        // map.
        assertTrue(activity.findViewById(R.id.map_fragment_content).getBottom() <= holder.getTop());
    }

    @Test
    public void sponsorImageThatCannotBeLoadedHidesTheAd() {
        standIn.remove("sponsor/sponsor.png");
        MasterActivity activity = Master.start();
        final ViewGroup holder = (ViewGroup) activity.findViewById(R.id.ad_holder);

        activity.getNavigator().navigateTo(5);
        // The holder shows while the image is still being fetched; only the failure hides it.
        assertEquals(View.VISIBLE, holder.getVisibility());
        Master.waitUntil("the failed sponsor image", () -> holder.getVisibility() == View.GONE);
        assertEquals(0, holder.getChildCount());
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, so cls must be the declaring
     * class, not a subclass.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Advertising ad(AdvertisingType type, String id) {
        Advertising ad = new Advertising();
        ad.setType(type);
        ad.setId(id);
        return ad;
    }

    @Test
    public void madsImageAdWhoseImageCannotBeLoadedHidesTheAd() throws Exception {
        MasterActivity activity = Master.start();
        // A detached FrameLayout serves as the holder, so only the controller under test changes
        // it.
        final ViewGroup holder = new FrameLayout(activity);
        AdViewController controller = new AdViewController(activity, holder);
        controller.showAd(ad(AdvertisingType.MADS, "publisher/secret"));
        // The provider exists only once showAd has run, so the swap has to come after it; the
        // provider's mam field then gets an ImageAdDownloadFailure, so its image download fails.
        Object provider = field(controller, AdViewController.class, "provider");
        Field manager = MADSAdProvider.class.getDeclaredField("mam");
        manager.setAccessible(true);
        manager.set(provider, new ImageAdDownloadFailure());

        Master.waitUntil("the failed image ad", () -> holder.getVisibility() == View.GONE);
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void medialetsBannerListensToTheSdkAgainWhenTheAppComesBack() throws Exception {
        Tabs tabs = ((WeatherApp) RuntimeEnvironment.getApplication()).getSettingsAccessor().getTabs();
        // The map tab gets a MEDIALETS ad before the activity starts, so the banner's provider is
        // created with the activity.
        tabs.get(1).setAd(ad(AdvertisingType.MEDIALETS, "apikey/banner"));
        ActivityController<MasterActivity> app = Master.startController();
        ViewGroup holder = (ViewGroup) app.get().findViewById(R.id.ad_holder);
        assertEquals(View.VISIBLE, holder.getVisibility());

        // The user leaves the app and comes back.
        app.pause().stop().restart().start().resume();
        // Runs what the lifecycle calls posted before the SDK's listener fields are read.
        ShadowLooper.idleMainLooper();
        // The manager is looked up with "apikey", the part of the ad's id before the slash.
        AdManager manager = AdManager.getInstance("apikey", null);
        // After the activity comes back, both listener fields must point at a MedialetsAdProvider
        // again.
        assertTrue(field(manager, AdManager.class, "serviceListener") instanceof MedialetsAdProvider);
        assertTrue(field(manager, AdManager.class, "syncListener") instanceof MedialetsAdProvider);
    }
}
