/*
 * Describes the settings the map screens read and change: a setter for how layers are displayed,
 * and getters for the units used to format speed, temperature, distance, height and pressure.
 * Speed and temperature can come from the user; the other three come only from the config.
 */
package com.belronor.android.framework.ui.settings;

import com.belronor.android.framework.settings.helpers.DistanceUnit;
import com.belronor.android.framework.settings.helpers.HeightUnit;
import com.belronor.android.framework.settings.helpers.PressureUnit;
import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;

/**
 * The map settings the UI reads and changes.
 */
public interface MapUISettings {

    /**
     * This is the only setter here; every unit is read-only through this interface.
     */
    void setCurrentLayerDisplayMode(LayerDisplayMode mode);

    /**
     * The user's choice, else the config's; never null.
     */
    SpeedUnit getCurrentSpeedUnits();

    /**
     * The user's choice, else the config's; never null.
     */
    TemperatureUnit getCurrentTemperatureUnits();

    /**
     * The config's distance unit; null when it names none.
     */
    DistanceUnit getCurrentDistanceUnits();

    /**
     * The config's height unit; null when it names none.
     */
    HeightUnit getCurrentHeightUnits();

    /**
     * The config's pressure unit; null when it names none.
     */
    PressureUnit getCurrentPressureUnits();
}
