/*
 * Builds the settings page by inflating its layout and placing the map settings fragment above the
 * other settings fragment in their two holders. It reports the page opening to analytics each time
 * the activity starts. It offers no navigator.
 */
package com.belronor.android.weather.ui;

import android.os.Bundle;

import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.MapSettingsFragment;
import com.belronor.android.weather.ui.fragment.OtherSettingsFragment;
import com.belronor.android.weather.utils.ApplicationScreenDetails;

/**
 * The settings screen: the map settings above the other settings, in one scrolling page.
 */
public class SettingsScreen extends AbstractWxAppActivity {

    private static final String TAG_MAP_SETTINGS = "map_settings_fragment";
    private static final String TAG_OTHER_SETTINGS = "other_settings_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);
        // Fragments are added only on a fresh start. After a restore the fragment manager brings
        // them back under their tags, so adding them again would stack duplicate copies in each
        // holder.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_map_holder, new MapSettingsFragment(), TAG_MAP_SETTINGS)
                    .add(R.id.settings_other_holder, new OtherSettingsFragment(), TAG_OTHER_SETTINGS)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the page, so the opening is counted again each time, not
        // only when the activity is first created.
        getAnalyticsProvider().onPageOpen(ApplicationScreenDetails.SETTINGS);
    }

    /**
     * The settings page has no screens to move between.
     */
    @Override
    public Navigator getNavigator() {
        return null;
    }
}
