/*
 * Turns the map screen between landscape and portrait by changing Robolectric's resource
 * qualifiers and applying a configuration change through the controller. After each turn it checks
 * which of the weather bar and the settings button is visible. assertSame shows the activity
 * handles the change itself instead of being re-created. A final recreate checks the landscape
 * layout comes back.
 */
package com.belronor.android.weather.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.SettingsScreen;

/**
 * The map screen turned between portrait and landscape: the weather bar in portrait, the settings
 * button in landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRotationTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void turningTradesTheWeatherBarForTheSettingsButton() {
        // The qualifier is set before the controller starts, so the activity first comes up in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<MasterActivity> controller = Master.startController();
        MasterActivity activity = controller.get();
        assertShows(activity, View.GONE, View.VISIBLE);
        activity.findViewById(R.id.settings_button).performClick();
        // Robolectric records the started intent without launching it, so the test checks only the
        // target class.
        assertEquals(SettingsScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // The same instance after the change means views are switched in place; code that depends
        // on onCreate running again would not run here.
        assertSame(activity, controller.get());
        assertShows(activity, View.VISIBLE, View.GONE);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertShows(activity, View.GONE, View.VISIBLE);

        // A re-created activity restores its screens.
        controller.recreate();
        // The last qualifier set was landscape, so the re-created activity must again show the
        // settings button.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.settings_button).getVisibility());
    }

    /**
     * Takes the expected visibilities, View.VISIBLE or View.GONE, of the weather bar and of the
     * settings button, in that order.
     */
    private static void assertShows(MasterActivity activity, int weatherBar, int settingsButton) {
        assertEquals(weatherBar, activity.findViewById(R.id.weather_bar).getVisibility());
        assertEquals(settingsButton, activity.findViewById(R.id.settings_button).getVisibility());
    }
}
