/*
 * Extends the map settings with the app's own switches: the compass, advertising, the sound,
 * vibration and LED of notifications, the mode of weather alert notifications, and the polls
 * feature with its notification alert. Only the compass and the poll alert can be changed here.
 */
package com.belronor.android.framework.ui.settings;

import com.belronor.android.framework.settings.helpers.WeatherAlertNotificationMode;

/**
 * The weather app's settings the UI reads and changes.
 */
public interface WxAppUISettings extends MapUISettings {

    boolean isCompassEnabled();

    void setCompassEnabled(boolean isEnabled);

    boolean shouldDisplayAdvertising();

    boolean useNotificationSounds();

    boolean useNotificationVibro();

    boolean useNotificationLedLights();

    WeatherAlertNotificationMode getWeatherAlertNotificationMode();

    boolean showPollNotificationAlert();

    void setShowPollsNotificationAlert(boolean showPollsNotififcation);

    boolean isPollsFeatureEnabled();
}
