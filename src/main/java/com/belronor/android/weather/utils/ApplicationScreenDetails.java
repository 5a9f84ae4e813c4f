/*
 * Lists app screens, each with a numeric id, a flag marking tab screens and a mutable raw name
 * that analytics providers can report. Enum constants are process-wide singletons, so a name set
 * on a constant is seen by every caller.
 */
package com.belronor.android.weather.utils;

import android.text.TextUtils;

public enum ApplicationScreenDetails implements IApplicationScreenDetails
{
    MAP( 1, true ),
    TEN_DAYS_FORECAST( 2, true ),
    HOURLY_FORECAST( 3, true ),
    ALERTS( 4, true ),
    MRSS( 5, true ),
    HELP( 6, true ),
    WEB_PAGE( 9, true ),
    RSS( 10, true ),
    UGC( 11, true ),
    POLLS( 16, true ),
    SETTINGS( 7, false ),
    TEN_DAYS_DETAIL( 50, false ),
    LOCATIONS( 51, false ),
    SPLASH( 52, false ),
    ALERT_DETAILS( 53, false ),
    RSS_DETAILS( 54, false ),
    MAP_GEO_CALLOUT( 55, false ),
    LOCATION_SEARCH( 56, false ),
    POLL_DETAILS( 57, false ),
    REQUEST_LOCATION_FOR_POLL_FRAGMENT( 58, false ),
    RSS_OPENED( 70, false ),
    VIDEO_OPENED( 71, false );

    private int screenID;
    private boolean isTabScreen;
    /**
     * Null until setScreenRawName receives a non-empty value; isScreenRawNameSet reports whether
     * that has happened.
     */
    private String screenRawName;

    ApplicationScreenDetails( int aScreenID, boolean aIsTabScreen )
    {
        screenID = aScreenID;
        isTabScreen = aIsTabScreen;
    }

    @Override
    public void setScreenRawName( String aScreenRawName )
    {
        // Null or empty names are ignored, so once a name is set it cannot be cleared.
        if ( !TextUtils.isEmpty( aScreenRawName ) )
        {
            screenRawName = aScreenRawName;
        }
    }

    @Override
    public String getScreenRawName()
    {
        return screenRawName;
    }

    @Override
    public boolean isScreenRawNameSet()
    {
        return !TextUtils.isEmpty( screenRawName );
    }

    @Override
    public int getScreenID()
    {
        return screenID;
    }

    @Override
    public boolean isTabScreen()
    {
        return isTabScreen;
    }

    public static ApplicationScreenDetails getInstanceByScreenID( int screenID )
    {
        ApplicationScreenDetails result = null;

        // Returns null when no constant has the id; for example 8 or 12 gives null, while 16 gives
        // POLLS.
        for ( ApplicationScreenDetails asd : ApplicationScreenDetails.values() )
        {
            if ( asd.getScreenID() == screenID )
            {
                result = asd;
                break;
            }
        }

        return result;
    }
}
