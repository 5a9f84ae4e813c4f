/*
 * Lists the distance units the config accepts and parses the config text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Distance units of the config (DistanceUnit).
 */
public enum DistanceUnit {

    MILES, KILOMETERS;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static DistanceUnit getUnitFromStringByName(String name) {
        if (name != null) {
            for (DistanceUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because unlike AdvertisingType there is no fallback constant.
        return null;
    }
}
