/*
 * Supplies the values Macros substitutes for each %%name%% token, from app and device details to
 * page and content fields, plus the event type that chooses between them.
 */
package com.belronor.android.weather.utils;

public interface IMacrosReplacementProvider {

    public final static String PLATFORM_NAME = "Android";

    String getAppName();
    String getAppPackage();
    String getAppVersion();
    String getPlatformName();
    String getDeviceInfo();
    String getOSVersion();
    String getDeviceLocale();
    String getDeviceLanguage();
    String getRemappedPageName();
    String getRawPageName();
    String getContentTitle();
    String getContentURL();
    String getContentType();
    AnalyticsEventType getAnalyticsEventType();
}
