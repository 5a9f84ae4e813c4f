/*
 * Maps alert names and numeric ids to four severity levels, from STATEMENT (0) up to WARNING (3),
 * with ADVISORY as the fallback for unknown input. It also tells whether an alert name is one of a
 * fixed set that needs a notification.
 */
package com.belronor.android.framework.wxdata.weather.wo;

/**
 * Contains information about Alert type codes and names
 *
 */
public enum AlertType {

    STATEMENT(0, "statement"),
    ADVISORY(1, "advisory"),
    WATCH(2, "watch"),
    WARNING(3, "warning");

    public final int severity;
    public final String strSeverity;

    AlertType(int severity, String strSeverity) {
        this.severity = severity;
        this.strSeverity = strSeverity;
    }


    /**
     * Lowercases the text and tests for each level's name as a substring, in declaration order, so
     * the first match wins. "Tornado Warning" becomes "tornado warning" and returns WARNING. A
     * text containing both "advisory" and "warning" returns ADVISORY. Null or unmatched text
     * returns ADVISORY.
     */
    public static AlertType getTypeFromString(String alertType) {
        if (alertType != null) {
            alertType = alertType.toLowerCase();
            for (AlertType type : values()) {
                if (alertType.contains(type.strSeverity)) {
                    return type;
                }
            }
        }
        return ADVISORY;
    }


    /**
     * Matches the severity field, so ids outside 0 to 3 return ADVISORY.
     */
    public static AlertType getTypeFromId(int alertTypeId) {
        for (AlertType type : values()) {
            if (type.severity == alertTypeId) {
                return type;
            }
        }
        return ADVISORY;
    }


    private static final String[] alertsWithRequiredNotification = {
        "Tropical Storm Watch", "Hurricane Watch",
        "Inland Hurricane Watch", "Inland Tropical Storm Watch",
        "Flash Flood Warning", "Hurricane Warning",
        "Severe Thunderstorm Warning", "Tornado Warning",
        "Tropical Storm Warning", "Winter Storm Warning",
        "Inland Hurricane Warning", "Inland Tropical Storm Warning",
        "Blizzard Warning", "Dust Storm Warning",
        "Tsunami Warning"
    };

    /**
     * Requires a whole-name match, ignoring case. "tornado warning" returns true, but "Tornado
     * Warning Update" returns false, and null returns false.
     */
    public static boolean requireNotification(String alertTypeStr) {
        boolean result = false;
        if (alertTypeStr != null) {
            for (String alertName : alertsWithRequiredNotification) {
                if (alertName.equalsIgnoreCase(alertTypeStr)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
