/*
 * Lists the units a sweep arm rotation speed can be given in and parses the unit text into one of
 * them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Units of a SweepArmSpeed value (attribute unit): degrees per second or revolutions per minute.
 */
public enum SweepArmSpeedUnit {

    DEGREES_PER_SECOND, RPM;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static SweepArmSpeedUnit getUnitFromString(String name) {
        if (name != null) {
            for (SweepArmSpeedUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null; for example, "rps" matches no constant and gives null.
        return null;
    }
}
