/*
 * Lists the units a layer transparency can be given in and parses the unit text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * Units of a layer Transparency value (attribute units): PERCENT is 0 (opaque) to 100 (invisible), ALPHA is the alpha 0 (invisible) to 255 (opaque).
 */
public enum TransparencyUnit {

    PERCENT, ALPHA;

    /**
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static TransparencyUnit getUnitFromString(String name) {
        if (name != null) {
            for (TransparencyUnit v : values()) {
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        // Callers must handle null, because no fallback constant exists.
        return null;
    }
}
