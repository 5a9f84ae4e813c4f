/*
 * onCreate reads the widget id from the launching intent and shows the radio group preset to the
 * stored type. onDone writes the new type under a key built from that id, broadcasts the enabled
 * action and starts the data service so the widget is redrawn. The result is set to cancelled
 * first and switched to OK only in onDone, with the widget id attached both times.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.weatherwidget.config.WeatherWidgetForecastType;

/**
 * Lets the user choose what a home-screen widget shows in its forecast cells, hourly or daily. It
 * runs when a widget is placed (the widget's configure activity) and from the widget's configure
 * button (extra "edit"). The choice is stored under the widget's preference key, the widgets are
 * woken up and redrawn.
 */
public class WeatherWidgetConfigurationActivity extends Activity {

    private static final String TAG = WeatherWidgetConfigurationActivity.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id; onCreate then finishes before any
     * view exists, so onDone and getPreferenceKey only run with a real id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private RadioGroup forecastTypeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Leaving without a choice cancels the placing of a new widget.
        setResult(RESULT_CANCELED, createResultIntent());
        // The cancelled result is already set, so finishing here also tells the host that the
        // widget was not configured.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "onCreate: no widget id");
            finish();
            return;
        }

        setContentView(R.layout.weather_widget_configuration_layout);
        forecastTypeGroup = (RadioGroup) findViewById(R.id.widget_configuration_forecast_type);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String stored = prefs.getString(getPreferenceKey(), null);
        // getTypeByValue turns a missing or unknown value into HOURLY, so a freshly placed widget
        // starts with hourly checked.
        WeatherWidgetForecastType type = WeatherWidgetForecastType.getTypeByValue(this, stored);
        forecastTypeGroup.check(type == WeatherWidgetForecastType.DAILY
                ? R.id.widget_configuration_daily : R.id.widget_configuration_hourly);

        findViewById(R.id.widget_configuration_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void onDone() {
        // Any checked id other than the daily button counts as hourly, including -1 when no button
        // is checked.
        WeatherWidgetForecastType type =
                forecastTypeGroup.getCheckedRadioButtonId() == R.id.widget_configuration_daily
                        ? WeatherWidgetForecastType.DAILY : WeatherWidgetForecastType.HOURLY;
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onDone: widget " + widgetId + " shows " + type);

        // commit writes synchronously and returns only after the value is stored, so the broadcast
        // and the service start below run after the new type is in the preferences.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getPreferenceKey(), getString(type.getValueResId())).commit();

        // The status receiver re-enables the update components and wakes the scheduler up.
        Intent enabled = new Intent(WxAppUtilStatics.ACTION_WEATHER_WIDGET_ENABLED);
        // setPackage limits the broadcast to receivers in this app.
        enabled.setPackage(getPackageName());
        sendBroadcast(enabled);

        Intent update = new Intent(this, WSIWeatherDataService.class);
        update.setAction(WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET);
        startService(update);

        // Replaces the cancelled result set in onCreate; the widget id extra tells the host which
        // widget the result is for.
        setResult(RESULT_OK, createResultIntent());
        finish();
    }

    private String getPreferenceKey() {
        // One key per widget, the prefix followed by the id: widget 42 uses the prefix plus "42",
        // so two widgets keep separate choices.
        return getString(R.string.weather_widget_forecast_pref_key_prefix) + widgetId;
    }

    private Intent createResultIntent() {
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return result;
    }
}
