/*
 * Forwards analytics calls to the static FlurryAgent API, most of them only while an API key is
 * held. An empty or missing key becomes null, which turns those calls into no-ops. The first keyed
 * onStartSession also installs an uncaught-exception reporter as the process-wide default handler.
 * reportAppAndOSVersion sends version and device details through Flurry's error call.
 */
package com.belronor.android.weather.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;

/**
 * Allows access to Flurry Analytics API.
 */
public class FlurryAnalyticsProvider implements IAnalyticsProvider {
    private static final String TAG = "FlurryAnalytics";

    private String apiKey;
    private String appVersion;
    /**
     * Created on the first keyed session start and given this provider; non-null means the handler
     * has been installed.
     */
    private UncaughtExceptionFlurryReporter errorReporter;

    private static final String KEY_PARAM_NAME = "key";

    /**
     * Creates an instance of this class.
     *
     * @param apiKey API key that is issued for Flurry SDK.
     */
    public FlurryAnalyticsProvider ( String apiKey, String appVersion ) {
        // An empty key is treated like a missing one, so every key-guarded method does nothing.
        this.apiKey = ( "".equals(apiKey) ) ? null : apiKey;
        // Prefixed once here; for example "1.2" becomes "app version: 1.2", and a null version
        // becomes "app version: null".
        this.appVersion = String.format ( "app version: %s", appVersion );

        if (WxAppConfigInfo.DEBUG) {
            Log.i(TAG, "The Flurry Analytics provider has been instantiated.");
        }
    }

    public FlurryAnalyticsProvider ( ConfigParameters parameters,
                                     String appVersion ) {
        // Reads the "key" parameter; null parameters give a null key and thus a disabled provider.
        this ( ( parameters != null ) ? parameters.get ( KEY_PARAM_NAME ) : null, appVersion );
    }

    @Override
    public void onStartSession ( Context context ) {
        if (apiKey != null) {
            FlurryAgent.onStartSession ( context, apiKey );

            // The null check installs the reporter at most once per instance, and installing it
            // replaces whatever default handler the whole process had.
            if ( errorReporter == null )
            {
                errorReporter = new UncaughtExceptionFlurryReporter ( this );
                Thread.setDefaultUncaughtExceptionHandler ( errorReporter );
            }
        }
    }

    @Override
    public void onEndSession ( Context context ) {
        if (apiKey != null) {
            FlurryAgent.onEndSession ( context );
        }
    }

    @Override
    public void onEvent(String eventText) {
        if (apiKey != null) {
            FlurryAgent.onEvent(eventText);
        }
    }

    @Override
    public void onPageOpen(IApplicationScreenDetails appScreenDetails) {
        if (apiKey != null) {
            // An unset raw name is concatenated as "null", giving "Page:null".
            FlurryAgent.onEvent ( "Page:" + appScreenDetails.getScreenRawName() );
        }
    }

    @Override
    public void onLayerSelection ( String layerName ) {
        if (apiKey != null) {
            FlurryAgent.onEvent("Layer:" + layerName);
        }
    }

    @Override
    public void onPageView () {
        if (apiKey != null) {
            FlurryAgent.onPageView ();
        }
    }

    @Override
    public void onError ( String id, String message, String error ) {
        if ( apiKey != null ) {
            FlurryAgent.onError ( id, message, error );
        }
    }

    @Override
    public void reportAppAndOSVersion ( String id ) {
        if ( apiKey != null ) {
            // The error call carries the version text as message and the device details as error,
            // so both reach Flurry under the given id.
            FlurryAgent.onError ( id, appVersion, getDeviceAndOSInfo () );
        }
    }

    @Override
    public void onVideoPlayed (String videoUrl, String videoTitle) {
        if (apiKey != null) {
            if (WxAppConfigInfo.DEBUG) {
                Log.d(TAG, "The onVideoPlayed(\"" + videoUrl + "\", \"" + videoTitle + "\") method has been invoked.");
            }
            FlurryAgent.onEvent("Video played: URL = '" + videoUrl + "', title = '" + videoTitle + "'");
        }
    }

    @Override
    public void onRSSItemOpened (String rssLink, String rssTitle) {
        if (WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "The onRSSItemOpened(\"" + rssLink + "\", \"" + rssTitle + "\") method has been invoked.");
        }
        FlurryAgent.onEvent("RSS item viewed: URL = '" + rssLink + "', title = '" + rssTitle + "'");
    }

    private String getDeviceAndOSInfo () {
        // Produces text shaped like "device=<manufacturer> <model>; OS=<release>:<display>" from
        // the Build fields.
        return String.format ( "device=%s %s; OS=%s:%s",
                               android.os.Build.MANUFACTURER,
                               android.os.Build.MODEL,
                               Build.VERSION.RELEASE,
                               Build.DISPLAY );
    }
}
