/*
 * Describes a screen: settable raw name, numeric ID and tab-screen flag.
 */
package com.belronor.android.weather.utils;

public interface IApplicationScreenDetails {

    boolean isScreenRawNameSet();
    void setScreenRawName(String screenRawName);
    String getScreenRawName();
    int getScreenID();
    boolean isTabScreen();
}
