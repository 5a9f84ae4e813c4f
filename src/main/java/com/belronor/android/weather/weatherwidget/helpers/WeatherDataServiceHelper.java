/*
 * Sends the weather data service the same update action that the widget configuration screen
 * sends, so the service redraws the widgets and the status bar with the current settings.
 */
package com.belronor.android.weather.weatherwidget.helpers;

import android.content.Context;
import android.content.Intent;

import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.weatherwidget.WSIWeatherDataService;

/**
 * Keeps the widgets and the status bar in step with the settings: when a setting they display
 * changes (the temperature unit, the alert display mode), the weather data service redraws them.
 */
public class WeatherDataServiceHelper {

    private final Context appContext;

    public WeatherDataServiceHelper(Context context) {
        // Keeps the application context, so holding a helper does not keep an activity alive.
        appContext = context.getApplicationContext();
    }

    public void onConfigChanged() {
        Intent update = new Intent(appContext, WSIWeatherDataService.class);
        update.setAction(WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET);
        appContext.startService(update);
    }
}
