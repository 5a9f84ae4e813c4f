/*
 * Lists the pressure units the config accepts and parses the config text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Pressure units of the config (PressureUnit).
 */
public enum PressureUnit {

    INHG, MB;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static PressureUnit getUnitFromStringByName(String name) {
        if (name != null) {
            for (PressureUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because no fallback constant exists.
        return null;
    }
}
