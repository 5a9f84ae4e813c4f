/*
 * Ties each forecast choice to a stored value string and a display name, both as string resource
 * ids, and turns a stored string back into a type.
 */
package com.belronor.android.weather.weatherwidget.config;

import android.content.Context;

import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.R;

/**
 * What the three forecast cells of a home-screen widget show: the next hours or the next days. The
 * preferences store the string of getValueResId under the widget's key.
 */
public enum WeatherWidgetForecastType implements IHaveNameAndValueIds {

    HOURLY(R.string.weather_widget_forecast_hourly_value, R.string.weather_widget_forecast_hourly_name),
    DAILY(R.string.weather_widget_forecast_daily_value, R.string.weather_widget_forecast_daily_name);

    private final int valueResId;
    private final int nameResId;

    /**
     * The value id comes first and the name id second; swapping them in a constant would store the
     * display name as the value.
     */
    private WeatherWidgetForecastType(int valueResId, int nameResId) {
        this.valueResId = valueResId;
        this.nameResId = nameResId;
    }

    @Override
    public int getValueResId() {
        return valueResId;
    }

    @Override
    public int getNameResId() {
        return nameResId;
    }

    /**
     * Matches the stored preference value. An unknown or missing value gives HOURLY, the type a
     * widget shows before it is configured.
     */
    public static WeatherWidgetForecastType getTypeByValue(Context context, String value) {
        if (value != null) {
            // Resolves each type's value string through the context on every call and returns the
            // first match in declaration order, HOURLY before DAILY; a null value skips the loop.
            for (WeatherWidgetForecastType type : values()) {
                if (value.equals(context.getString(type.valueResId))) {
                    return type;
                }
            }
        }
        return HOURLY;
    }
}
