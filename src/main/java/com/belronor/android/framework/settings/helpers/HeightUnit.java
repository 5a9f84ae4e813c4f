/*
 * Lists the height units the config accepts and parses the config text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Height units of the config (HeightUnit).
 */
public enum HeightUnit {

    FEET, METERS;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static HeightUnit getUnitFromStringByName(String name) {
        if (name != null) {
            for (HeightUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because no fallback constant exists.
        return null;
    }
}
