/*
 * Ties each alert notification choice to a stored preference value resource and a display name
 * resource. Its lookup differs from the other unit lookups in two ways: it takes the value before
 * the Context, and it always returns a mode, falling back to ALL.
 */
package com.belronor.android.framework.settings.helpers;

import android.content.Context;

import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.R;

/**
 * Which weather alerts reach the status bar: all of them, or only the critical headlines.
 */
public enum WeatherAlertNotificationMode implements IHaveNameAndValueIds {

    /**
     * The value resource comes first and the name resource second, in the order the constructor
     * expects.
     */
    ALL(R.string.alert_notification_mode_all_value, R.string.alert_notification_mode_all_name),
    CRITICAL(R.string.alert_notification_mode_critical_value, R.string.alert_notification_mode_critical_name);

    private final int valueResId;
    private final int nameResId;

    private WeatherAlertNotificationMode(int valueResId, int nameResId) {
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
     * Matches the stored preference value. A null or unknown value (the user never chose) gives
     * ALL, never null.
     */
    public static WeatherAlertNotificationMode fromValue(String value, Context context) {
        if (value != null) {
            for (WeatherAlertNotificationMode mode : values()) {
                // Compares exactly against the resolved resource string, so a stored value that
                // differs only in case falls through to ALL.
                if (value.equals(context.getString(mode.valueResId))) {
                    return mode;
                }
            }
        }
        // Because of this fallback, callers never need a null check.
        return ALL;
    }
}
