/*
 * Drives MasterActivity through Master.navigate and counts the dialogs Robolectric has recorded,
 * to check when the ten-day details tip appears. A baseline count is taken right after start, so
 * dialogs shown at launch don't affect the result. The unuse counter is then written straight into
 * the default shared preferences, which makes the tip due again without twenty real openings.
 */
package com.belronor.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tip of the ten-day screen (tap a day for its details), as the screens show it: on the first
 * opening and every 20th one after, until the details have been opened once.
 */
@RunWith(RobolectricTestRunner.class)
public class TenDayDetailsUsageTrackerTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Robolectric keeps every dialog shown in the process, so this number only grows; the test
     * compares against a baseline rather than against zero.
     */
    private static int tipsShown() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void tipShowsUntilTheDetailsAreUsedOnce() {
        MasterActivity activity = Master.start();
        int shown = tipsShown();

        // Going to screen 2 is what brings up the ten-day tip in this test, and its first opening
        // must add exactly one dialog.
        Master.navigate(activity, 2);
        assertEquals(shown + 1, tipsShown());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.android_feature_tip_message_10_day_details),
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.dismiss();

        // The second opening is not yet due for the tip.
        Master.navigate(activity, 1);
        Master.navigate(activity, 2);
        assertEquals(shown + 1, tipsShown());

        // Due again, but the details are opened first: the tip never shows again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(activity.getString(R.string.ten_day_details_unuse_count_key), 20).commit();
        // Navigating to 1000 stands for opening the details here; with the counter set to 20, the
        // next opening of screen 2 would otherwise be due for the tip.
        Master.navigate(activity, 1000);
        Master.navigate(activity, 1);
        Master.navigate(activity, 2);
        assertEquals(shown + 1, tipsShown());
        // The first tip stays dismissed, so neither a new dialog nor a reshown old one appears.
        assertFalse(tip.isShowing());
    }
}
