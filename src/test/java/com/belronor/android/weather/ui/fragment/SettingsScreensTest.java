/*
 * Drives the settings screen under Robolectric and checks each choice against the app's settings
 * accessor, the broadcasts the application sent and the forecast views that show the units. Each
 * test builds a fresh SettingsScreen through openSettings and reads results through settings(),
 * the same accessor the screen writes. Rows are picked by their text through tapRow, and warning
 * dialogs are read from the latest dialog Robolectric recorded. The station test instead starts
 * the main activity with the reset action and follows the activity it starts for a result.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.weather.testutil.Master.navigate;
import static com.belronor.android.weather.testutil.Master.waitUntil;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.screen;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.startWithReport;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.SettingsScreen;
import com.belronor.android.weather.ui.SplashScreen;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

/**
 * The settings screen: the map layer and overlays, the status-bar weather switch and the units;
 * and the station selection the main activity asks for when the station is reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private static SettingsScreen openSettings() {
        // setup() runs the activity up to resumed and visible, so its views and list adapters
        // exist once this returns.
        return Robolectric.buildActivity(SettingsScreen.class).setup().get();
    }

    private static WxAppSettingsAccessor settings() {
        return ((WeatherApp) RuntimeEnvironment.getApplication()).getSettingsAccessor();
    }

    /** Taps the row of the list that shows the text; returns its position. */
    private static int tapRow(ListView list, String rowText) {
        // The shadow has to populate the list's rows before a row can be found by its text.
        shadowOf(list).populateItems();
        int position = shadowOf(list).findIndexOfItemContainingText(rowText);
        // findIndexOfItemContainingText gives -1 when no row holds the text, which fails here with
        // the row named in the message.
        assertTrue(rowText + " is listed", position > 0);
        shadowOf(list).performItemClick(position);
        // Lets the work the click posted to the main thread run before the caller looks for a
        // dialog or a checked row.
        ShadowLooper.idleMainLooper();
        return position;
    }

    @Test
    public void mapLayerWithItsWarningAndAnOverlayAreChosen() throws Exception {
        SettingsScreen screen = openSettings();

        ListView layers = (ListView) screen.findViewById(R.id.settings_map_layer);
        int local = tapRow(layers, "Local Radar");
        // Tapping a layer that carries a warning shows that warning in an AlertDialog; the test
        // checks the row and the stored layer only after the positive button is pressed.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Local radar images can be a few minutes late.",
                text(warning.getWindow().getDecorView(), R.id.dialog_warning_text));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(layers.isItemChecked(local));
        assertEquals("Local Radar", settings().getCurrentMapLayer().getName());

        ListView overlays = (ListView) screen.findViewById(R.id.settings_map_overlay);
        int earthquakes = tapRow(overlays, "Earthquakes");
        assertTrue(overlays.isItemChecked(earthquakes));
        // The overlay list's items are GeoOverlay objects, so the setting is looked up by the
        // tapped overlay's type rather than by its label.
        GeoOverlay overlay = (GeoOverlay) overlays.getItemAtPosition(earthquakes);
        assertTrue(settings().isOverlayEnabled(overlay.getType()));
    }

    @Test
    public void eachLayerShowsItsOwnWarning() throws Exception {
        // As from a config whose satellite layer carries a warning too.
        for (Layer layer : settings().getMapLayers().values()) {
            if ("Satellite".equals(layer.getName())) {
                layer.setWarningText("Satellite images are taken every 15 minutes.");
            }
        }
        SettingsScreen screen = openSettings();
        ListView layers = (ListView) screen.findViewById(R.id.settings_map_layer);
        // Radar is chosen and its warning accepted first, so the Satellite tap must raise a dialog
        // carrying the satellite text rather than leave the radar warning in view.
        tapRow(layers, "Local Radar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        tapRow(layers, "Satellite");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Satellite images are taken every 15 minutes.",
                text(warning.getWindow().getDecorView(), R.id.dialog_warning_text));
    }

    @Test
    public void statusBarSwitchTurnsTheWeatherNotificationOff() throws Exception {
        SettingsScreen screen = openSettings();

        CheckedTextView statusBar = (CheckedTextView) screen.findViewById(R.id.settings_other_sb_not_switch);
        assertTrue(statusBar.isChecked());
        statusBar.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(statusBar.isChecked());
        // With the status-bar switch off, the sound switch beside it is disabled too.
        assertFalse(screen.findViewById(R.id.settings_other_sb_not_sound_switch).isEnabled());
        List<String> actions = new ArrayList<String>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        // The list of actions is the failure message, so a miss shows every broadcast that was
        // sent.
        assertTrue(actions.toString(), actions.contains("com.knbc.android.weather.SB_DISABLED"));
    }

    @Test
    public void celsiusChosenInTheSettingsShowsInTheForecast() throws Exception {
        // The first forecast day carries both scales: 77/59 in Fahrenheit and 25/15 in Celsius.
        MasterActivity master = startWithReport(standIn, "<DailyForecast><Day DayNum=\"1\" HiTempF=\"77\" LoTempF=\"59\""
                + " HiTempC=\"25\" LoTempC=\"15\" ValidDateLocal=\"6/15/2012 7:00:00 AM\"/></DailyForecast>");
        // Screen 2 is the ten-day forecast, as MasterNavigationTest maps it.
        navigate(master, 2);
        View day = screen(master).findViewById(R.id.weather_bar_day0);
        // Reading 77° shows the forecast is in Fahrenheit before the units change.
        waitUntil("the forecast", () -> "77°".equals(text(day, R.id.weather_bar_day_temp_max)));

        // The settings screen is a separate activity; the day view kept from the main activity
        // must update without being looked up again.
        SettingsScreen screen = openSettings();
        RadioGroup temperature = (RadioGroup) screen.findViewById(R.id.settings_units_temperature);
        RadioButton celsius = null;
        // The Celsius button is found by its text; if none matches, celsius stays null and the
        // click below throws.
        for (int i = 0; i < temperature.getChildCount(); i++) {
            View child = temperature.getChildAt(i);
            if (child instanceof RadioButton && "Celsius".equals(((RadioButton) child).getText().toString())) {
                celsius = (RadioButton) child;
            }
        }
        celsius.performClick();
        ShadowLooper.idleMainLooper();
        // The same view now reads the report's HiTempC and LoTempC values, 25° and 15°.
        assertEquals("25°", text(day, R.id.weather_bar_day_temp_max));
        assertEquals("15°", text(day, R.id.weather_bar_day_temp_min));
    }

    @Test
    public void stationResetShowsTheStationAndReturnsToTheApp() throws Exception {
        AppStart.registerServices();
        Intent reset = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class)
                .setAction(WxAppUtilStatics.ACTION_RESET_STATION);
        // Started with the reset action, the main activity is expected to start SplashScreen for a
        // result, carrying 1007 in EXTRA_RETURN_RESULT.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, reset).setup().get();

        ShadowActivity.IntentForResult init = shadowOf(master).getNextStartedActivityForResult();
        assertEquals(SplashScreen.class.getName(), init.intent.getComponent().getClassName());
        assertEquals(1007, init.intent.getIntExtra(WxAppUtilStatics.EXTRA_RETURN_RESULT, 0));
        // The splash screen is built from the very intent the main activity sent, so it sees the
        // same extras.
        SplashScreen selection = Robolectric.buildActivity(SplashScreen.class, init.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Local station", text(selection.getWindow().getDecorView(), R.id.station_selection_name));
        // This build serves one station: it is taken at once.
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());

        // The splash screen's OK is handed back to the main activity, which must stay open
        // afterwards.
        shadowOf(master).receiveResult(init.intent, Activity.RESULT_OK, null);
        assertFalse(master.isFinishing());
    }
}

