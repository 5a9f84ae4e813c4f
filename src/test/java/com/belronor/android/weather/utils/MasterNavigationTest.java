/*
 * Walks the main activity's numbered top-level screens through its navigator. Once the splash
 * gives way to the map, each number is opened and checked against its fragment class, then left
 * with the back key, which must bring the map back. shown works out what is on screen from the
 * activity's attached, non-hidden fragments, so the map screen counts as shown even though it
 * draws into the activity's map view.
 */
package com.belronor.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.fragment.AlertsListFragment;
import com.belronor.android.weather.ui.fragment.HelpFragment;
import com.belronor.android.weather.ui.fragment.HourlyForecastFragment;
import com.belronor.android.weather.ui.fragment.PollsFragment;
import com.belronor.android.weather.ui.fragment.RssListFragment;
import com.belronor.android.weather.ui.fragment.SplashFragment;
import com.belronor.android.weather.ui.fragment.TenDayForecastFragment;
import com.belronor.android.weather.ui.fragment.UGCFragment;
import com.belronor.android.weather.ui.fragment.VideosFragment;
import com.belronor.android.weather.ui.fragment.WebPageFragment;
import com.belronor.android.weather.ui.fragment.WxAppMapAuxiliaryFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The screens of the main activity through WxAppMasterActivityNavigationManager.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MasterNavigationTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void eachTopLevelScreenOpensAndBackReturnsToTheMap() throws Exception {
        AppStart.registerServices();
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Right after setup the splash fragment is the only visible one; the map replaces it once
        // the app has started.
        assertEquals(SplashFragment.class, shown(master));
        AppStart.waitFor("the map after the splash", () -> shown(master) == WxAppMapAuxiliaryFragment.class);

        // A LinkedHashMap keeps insertion order, so screens are visited 0, 2, 3 and on to 16, and
        // a failure names the first screen that broke.
        Map<Integer, Class<?>> screens = new LinkedHashMap<Integer, Class<?>>();
        screens.put(0, SplashFragment.class);
        screens.put(2, TenDayForecastFragment.class);
        screens.put(3, HourlyForecastFragment.class);
        screens.put(4, AlertsListFragment.class);
        screens.put(5, VideosFragment.class);
        screens.put(6, HelpFragment.class);
        screens.put(9, WebPageFragment.class);
        screens.put(10, RssListFragment.class);
        screens.put(11, UGCFragment.class);
        screens.put(16, PollsFragment.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            master.getNavigator().navigateTo(screen.getKey());
            AppStart.idle(100);
            assertEquals("screen " + screen.getKey(), screen.getValue(), shown(master));
            // Back is sent as a full press, key down then key up.
            master.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            master.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AppStart.idle(100);
            assertEquals("back from screen " + screen.getKey(), WxAppMapAuxiliaryFragment.class, shown(master));
            // Besides the map fragment being the visible one, the map content view must be on
            // screen again.
            assertTrue(master.findViewById(R.id.map_fragment_content).isShown());
        }
        assertFalse(master.isFinishing());
    }

    /**
     * The one screen shown, or the list of those shown when there are more. The map screen has no
     * view of its own (it drives the activity's map payload): a screen is shown while attached.
     */
    private static Object shown(MasterActivity master) {
        List<Class<?>> shown = new ArrayList<Class<?>>();
        for (Fragment f : master.getAttachedFragments()) {
            // Hidden fragments stay attached, so they are skipped.
            if (!f.isHidden()) {
                shown.add(f.getClass());
            }
        }
        // With none or several visible, the list is returned; assertEquals against a Class then
        // fails with every visible class in its message.
        return shown.size() == 1 ? shown.get(0) : shown;
    }
}
