/*
 * Lists the ad providers a tab can request and turns config text into one of them, with UNKNOWN as
 * the fallback so callers always get a constant.
 */
package com.belronor.android.framework.settings.helpers;

/**
 * The ad providers a tab's Ad/Type can name.
 */
public enum AdvertisingType {

    MADS, MEDIALETS, MILLENNIAL, SPONSOR, UNKNOWN;

    /**
     * Matches the constant name, ignoring case and surrounding blanks. Unknown or null text gives
     * UNKNOWN.
     */
    public static AdvertisingType getTypeFromString(String type) {
        if (type != null) {
            for (AdvertisingType t : values()) {
                // Trims the input on every pass, so " Sponsor " gives SPONSOR.
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
