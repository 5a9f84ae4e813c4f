/*
 * Lists the analytics services the config can name and parses config text into one of them.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * The analytics services the config can name in Analytics@type.
 */
public enum AnalyticsType {

    FLURRY, OMNITURE, UNKNOWN;

    /**
     * Matches the constant name, ignoring case and surrounding blanks. Unknown or null text gives
     * UNKNOWN, never null: the parser unboxes a map lookup keyed by the result.
     */
    public static AnalyticsType getTypeFromString(String type) {
        if (type != null) {
            for (AnalyticsType t : values()) {
                // Trims the input on every pass, so " flurry " gives FLURRY and "Google" falls
                // through to UNKNOWN.
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
