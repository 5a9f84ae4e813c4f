/*
 * Chooses between the two measurement systems of the config and parses the config text into one of
 * them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * The measurement system of the config: ENGLISH selects Fahrenheit and miles per hour, anything else Celsius and kilometres per hour.
 */
public enum MeasurementUnits {

    ENGLISH, METRIC;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static MeasurementUnits getMeasurementUnitsFromString(String name) {
        if (name != null) {
            for (MeasurementUnits v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null; for example, "imperial" matches neither constant and gives
        // null.
        return null;
    }
}
