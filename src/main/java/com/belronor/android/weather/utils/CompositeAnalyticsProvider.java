/*
 * Passes every IAnalyticsProvider call on to a list of concrete providers built once from a set of
 * analytics settings. The constructor turns each setting into one provider by its AnalyticsType
 * through resolveAnalyticsSettings. Each interface method then loops over that list in the set's
 * iteration order, passing its arguments unchanged. When the settings are null or empty, or the
 * app is null, the list stays empty and every call does nothing.
 */
package com.belronor.android.weather.utils;

import android.content.Context;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.AnalyticsSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsType;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.ui.WeatherApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CompositeAnalyticsProvider implements IAnalyticsProvider
{
    private static final String TAG = CompositeAnalyticsProvider.class.getSimpleName();

    /**
     * Never null; filled only in the constructor with one entry per setting, so two settings of
     * the same type yield two providers of that type.
     */
    private List< IAnalyticsProvider > analyticsProviders;

    public CompositeAnalyticsProvider( Set< AnalyticsSettings > analyticsSettings,
                                       WeatherApp weatherApp )
    {
        analyticsProviders = new ArrayList< IAnalyticsProvider >();

        // Returning early leaves an empty, non-null list, so the forwarding loops later run zero
        // times instead of failing.
        if ( analyticsSettings == null || analyticsSettings.size() <= 0 || weatherApp == null )
        {
            if ( WxAppConfigInfo.DEBUG )
            {
                Log.e ( TAG, new StringBuilder ()
                        .append ( "CompositeAnalyticsProvider: will not resolve analytics settings into providers, not all arequired arguments are set; analyticsSettings = " )
                        .append ( analyticsSettings )
                        .append ( ", appContext = ")
                        .append ( weatherApp )
                        .toString () );
            }
            return;
        }

        for ( AnalyticsSettings analyticsSetting : analyticsSettings )
        {
            // A null element in the set throws NullPointerException inside
            // resolveAnalyticsSettings when its type is read.
            analyticsProviders.add ( resolveAnalyticsSettings ( analyticsSetting, weatherApp ) );
        }
    }

    private IAnalyticsProvider resolveAnalyticsSettings ( AnalyticsSettings analyticsSettings,
                                                          WeatherApp weatherApp )
    {
        IAnalyticsProvider analyticsProvider = null;
        AnalyticsType analyticsType = analyticsSettings.getAnalyticsType ();

        // A null analytics type makes this switch throw NullPointerException; any type other than
        // FLURRY or OMNITURE gets a NullAnalyticsProvider, so the result is never null.
        switch ( analyticsType )
        {
            case FLURRY:
                // Flurry receives only the setting's parameters and the crash-report app version
                // string, while Omniture receives the whole application.
                analyticsProvider = new FlurryAnalyticsProvider ( analyticsSettings.getAnalyticsParameters(), weatherApp.getCrashReportAppVersion() );
                if ( WxAppConfigInfo.DEBUG )
                {
                    Log.d ( TAG, new StringBuilder ().append ( "resolveAnalyticsSettings: created instance of " )
                                                     .append ( FlurryAnalyticsProvider.class.getSimpleName () )
                                                     .toString() );
                }

                break;
            case OMNITURE:
                analyticsProvider = new OmnitureAnalyticsProvider ( analyticsSettings.getAnalyticsParameters(), weatherApp );
                if ( WxAppConfigInfo.DEBUG )
                {
                    Log.d ( TAG, new StringBuilder().append ( "resolveAnalyticsSettings: created instance of " )
                                                    .append ( OmnitureAnalyticsProvider.class.getSimpleName () )
                                                    .toString() );
                }

                break;
            default:
                analyticsProvider = new NullAnalyticsProvider ();

                if ( WxAppConfigInfo.DEBUG )
                {
                    Log.d ( TAG, new StringBuilder().append ( "resolveAnalyticsSettings: created instance of " )
                                                    .append ( NullAnalyticsProvider.class.getSimpleName () )
                                                    .toString() );
                }

                break;
        }

        return analyticsProvider;
    }

    @Override
    public void onStartSession ( Context context )
    {
        // An exception from one provider ends the loop, so providers later in the list miss this
        // call; the same holds for each forwarding method below.
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onStartSession( context );
        }
    }

    @Override
    public void onEndSession ( Context context )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onEndSession( context );
        }
    }

    @Override
    public void onPageView ()
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onPageView();
        }
    }

    @Override
    public void onEvent ( String eventText )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onEvent( eventText );
        }
    }

    @Override
    public void onPageOpen ( IApplicationScreenDetails details )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            // The same screen details object, including any raw name set on it, goes to each
            // provider.
            analyticsProvider.onPageOpen ( details );
        }
    }

    @Override
    public void onVideoPlayed ( String videoUrl, String videoTitle )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            // URL and title are passed as given; each provider formats them itself.
            analyticsProvider.onVideoPlayed ( videoUrl, videoTitle );
        }
    }

    @Override
    public void onRSSItemOpened ( String rssLink, String rssTitle )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onRSSItemOpened ( rssLink, rssTitle );
        }
    }

    @Override
    public void onLayerSelection ( String layerName )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onLayerSelection ( layerName );
        }
    }

    @Override
    public void onError ( String id, String message, String error )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            analyticsProvider.onError(id, message, error);
        }
    }

    @Override
    public void reportAppAndOSVersion ( String id )
    {
        for ( IAnalyticsProvider analyticsProvider : analyticsProviders )
        {
            // The id is the only input passed; each provider decides how versions are reported.
            analyticsProvider.reportAppAndOSVersion ( id );
        }
    }
}
