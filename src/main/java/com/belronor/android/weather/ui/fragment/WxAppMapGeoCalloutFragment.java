/*
 * Geo callout screen for the map, opened with a slide-in from the right and closed with a
 * slide-out to the right.
 */
package com.belronor.android.weather.ui.fragment;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapGeoCalloutFragment;

/**
 * The weather app's geo callout: it slides in over the map like the app's other detail screens.
 */
public class WxAppMapGeoCalloutFragment extends MapGeoCalloutFragment {

    @Override
    public int getEnterAnimation() {
        return com.knbc.android.weather.R.anim.slide_in_from_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_to_right;
    }
}
