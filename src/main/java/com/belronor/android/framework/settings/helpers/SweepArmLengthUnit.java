/*
 * Lists the units a sweep arm length can be given in, which may be map distance or screen pixels,
 * and parses the unit text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Units of a SweepArmLength value (attribute unit).
 */
public enum SweepArmLengthUnit {

    MILES, KILOMETERS, PIXELS;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static SweepArmLengthUnit getUnitFromString(String name) {
        if (name != null) {
            for (SweepArmLengthUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because no fallback constant exists.
        return null;
    }
}
