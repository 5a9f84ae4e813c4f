/*
 * Forces the widget to refresh right away after a configuration broadcast. It zeroes the stored
 * last-successful-update time, drops cached weather data on a locale change, then broadcasts
 * ACTION_CONTINUE_SCHEDULE. With the time at 0, the scheduler's next slot (0 + 30 minutes) is
 * already past, so the update starts immediately.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class ConfigurationChangeListener extends BroadcastReceiver {
    
    private static final String TAG = ConfigurationChangeListener.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "onReceive: " + intent);
        }
        
        // This must come before the broadcast. commit() writes synchronously, so the scheduler
        // reads 0 rather than the old time.
        resetLastSuccessfulUpdate(context);
        
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            resetLastWeatherData(context);
        }
        
        context.sendBroadcast(new Intent(WxAppUtilStatics.ACTION_CONTINUE_SCHEDULE));
    }
    
    private void resetLastWeatherData(Context context) {
        final WeatherApp weatherApp = (WeatherApp) context.getApplicationContext();
        // Cached data is invalidated only once the init guardian reports initialization; before
        // that, nothing is cleared.
        if (weatherApp.getInitGuardian().isInitialized()) {
            weatherApp.getDataLayerAccessor().getWeatherDataProvider().invalidateWeatherData();
        }
    }
    
    private void resetLastSuccessfulUpdate(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(WxAppUtilStatics.KEY_LAST_SUCCESSFUL_UPDATE_TIME, 0).commit();
    }    
    
}
