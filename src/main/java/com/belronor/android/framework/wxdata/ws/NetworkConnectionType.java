package com.belronor.android.framework.wxdata.ws;

import android.util.Log;

import java.util.Locale;

/**
 * describes a network connection type between a handset and a server.
 */
public enum NetworkConnectionType {
    /** WiFi connection */
    WIFI,

    /** mobile network connection (3G, LTE...) */
    MOBILE,

    /** connection type is unknown or no connection */
    UNKNOWN;

    private final static String TAG = NetworkConnectionType.class
            .getSimpleName();

    /**
     * Returns a network connection type identified with a string value.
     *
     * @param typeName case-insensitive name of the connection type
     * @return a connectionType, or UNKNOWN if the name does not match
     */
    public static NetworkConnectionType getType(final String typeName) {
        try {
            // Locale.US keeps the upper-casing independent of the device locale, so "wifi" still
            // maps to WIFI under a Turkish locale.
            return valueOf(typeName.toUpperCase(Locale.US));
        } catch (Exception e) {
            Log.e(TAG, "getType: cannot get appropriate network connection "
                    + "type for typeName = " + typeName, e);
            return UNKNOWN;
        }
    }
}
