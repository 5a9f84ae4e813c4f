package com.belronor.android.weather.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.weather.testutil.Master;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;

/**
 * The screens' tests start where the start gate leaves the app: in the main activity, signed in.
 */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Serves the weather report of the current location (the app resolves its default locations
     * at its start, which may come before the stand-in runs) and opens the main activity.
     *
     * @param city the content of the report's City element
     */
    static MasterActivity startWithReport(StandInRule standIn, String city) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        LocationManager locations = ((WeatherApp) RuntimeEnvironment.getApplication()).getDataLayerAccessor()
                .getLocationManager();
        Master.waitUntil("the locations", locations::isInitialized);
        standIn.put("weather/200904-01/knbc/Weather/Report/" + locations.getCurrentLocation().getId(),
                "<WeatherReport><City TimeZone=\"-7\">" + city + "</City></WeatherReport>");
        return Master.start();
    }

    static void navigate(MasterActivity activity, int screen, Bundle extras) {
        activity.getNavigator().navigateTo(screen, extras);
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
