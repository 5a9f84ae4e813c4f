/*
 * Lists the time units a polling interval can be given in and parses the units text into one of
 * them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Units of a Polling value (attribute units).
 */
public enum PollingUnit {

    SECONDS, MINUTES, HOURS;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static PollingUnit getUnitFromString(String name) {
        if (name != null) {
            for (PollingUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because no fallback constant exists.
        return null;
    }
}
