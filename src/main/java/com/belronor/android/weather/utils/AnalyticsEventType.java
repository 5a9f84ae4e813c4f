/*
 * Kinds of analytics event, with NONE as the no-event case.
 */
package com.belronor.android.weather.utils;

public enum AnalyticsEventType
{
    NONE,
    PAGE_OPENED,
    VIDEO_PLAYED,
    RSS_ITEM_OPENED
}
