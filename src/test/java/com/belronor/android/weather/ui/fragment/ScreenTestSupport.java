/*
 * Helpers shared by the screen tests in this package. startWithReport serves a weather report for
 * the current location through the StandInRule and opens the main activity. screen scopes lookups
 * to the content holder, and text reads a TextView found under it.
 */
package com.belronor.android.weather.ui.fragment;

import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;

/**
 * The screens' tests start where the start gate leaves the app: in the main activity, signed in.
 */
final class ScreenTestSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ScreenTestSupport() {
    }

    /**
     * Serves the weather report of the current location (the app resolves its default locations
     * at its start, which may come before the stand-in runs) and opens the main activity.
     *
     * @param city the content of the report's City element
     */
    static MasterActivity startWithReport(StandInRule standIn, String city) throws Exception {
        LocationManager locations = ((WeatherApp) RuntimeEnvironment.getApplication()).getDataLayerAccessor()
                .getLocationManager();
        // The report path ends in the current location's id, so the location manager must finish
        // initializing before that id can be read.
        Master.waitUntil("the locations", locations::isInitialized);
        // city goes unescaped inside the City element, so callers can pass child elements such as
        // a DailyForecast; an empty string leaves the element empty.
        standIn.put("weather/200904-01/wx/Weather/Report/" + locations.getCurrentLocation().getId(),
                "<WeatherReport><City TimeZone=\"-7\">" + city + "</City></WeatherReport>");
        return Master.start();
    }

    /**
     * The content screen shown. The map keeps its own views (a weather bar among them) hidden in
     * the activity while another screen shows, so lookups go through this.
     */
    static View screen(MasterActivity activity) {
        return activity.findViewById(R.id.fragment_content_holder);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
