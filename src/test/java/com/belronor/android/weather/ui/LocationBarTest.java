/*
 * Checks that the location bar's next and previous buttons cycle through the three saved
 * locations, wrapping around in both directions. It also checks that a rename made on the
 * locations screen shows in the bar and is written to the preferences. The map activity is paused
 * and stopped while LocationActivity runs, then restarted, as when a person visits that screen and
 * comes back.
 */
package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The saved locations of the shipped skin (Burbank, Los Angeles, Santa Monica) through the location
 * bar's previous and next buttons and the locations screen's rename. The application is created
 * after the stand-in is up, so the default locations resolve.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationBarTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void nextAndPreviousStepThroughTheLocationsAndARenameIsShownAndKept() {
        ActivityController<MasterActivity> controller = Master.startController();
        MasterActivity master = controller.get();
        // Each step waits until both the name and its temperature show, so a name shown before its
        // weather arrives does not pass.
        Master.waitUntil("the weather of home", () -> shows(master, "Burbank", "78°F"));

        master.findViewById(R.id.location_next).performClick();
        Master.waitUntil("the next location", () -> shows(master, "Los Angeles", "76°F"));
        master.findViewById(R.id.location_next).performClick();
        Master.waitUntil("the last location", () -> shows(master, "Santa Monica", "70°F"));
        // Next from the last location wraps round to the first.
        master.findViewById(R.id.location_next).performClick();
        Master.waitUntil("back to the first", () -> shows(master, "Burbank", "78°F"));
        // Previous from the first location wraps round to the last.
        master.findViewById(R.id.location_previous).performClick();
        Master.waitUntil("the last again", () -> shows(master, "Santa Monica", "70°F"));

        // Long press on Santa Monica, Rename, "Beach house".
        controller.pause().stop();
        LocationActivity locations = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView list = (ListView) locations.findViewById(R.id.location_list);
        // Position and id 2 are the third entry, Santa Monica. The listener is called directly, so
        // no item view is passed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Item 2 of the long-press menu opens the rename dialog, as its prefilled name checked
        // below shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's custom view is the EditText itself, prefilled with the current name.
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Santa Monica", name.getText().toString());
        name.setText("Beach house");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the adapter is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Beach house", list.getAdapter().getItem(2).toString());
        locations.finish();

        // The same activity comes back through restart and resume and must show the new name
        // without being rebuilt.
        controller.restart().resume();
        assertEquals("Beach house", ((TextView) master.findViewById(R.id.location_bar)).getText().toString());
        // Finding the quoted name in the stored locations shows the rename was saved, not only
        // shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(master).getString("locations", "")
                .contains("\"Beach house\""));
    }

    private static boolean shows(MasterActivity master, String location, String temperature) {
        return location.equals(((TextView) master.findViewById(R.id.location_bar)).getText().toString())
                && temperature.equals(((TextView) master.findViewById(R.id.cur_cond_temp)).getText().toString());
    }
}
