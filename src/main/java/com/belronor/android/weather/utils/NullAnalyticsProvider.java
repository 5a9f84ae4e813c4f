package com.belronor.android.weather.utils;

import android.content.Context;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;

/**
 * It provides implementation for analytics methods but doesn't make any calls
 * and actually doesn't do anything.
 **/
public class NullAnalyticsProvider implements IAnalyticsProvider {

    private final static String TAG = NullAnalyticsProvider.class.getSimpleName();

    /**
     * The debug-only log here is the class's only side effect.
     */
    public NullAnalyticsProvider() {
        if (WxAppConfigInfo.DEBUG) {
            Log.i(TAG, "The null Analytics provider has been instantiated.");
        }
    }

    /**
     * Every override returns immediately and ignores its arguments, null included. Nothing is
     * recorded or sent.
     */
    @Override
    public void onStartSession(Context context) {
        // do nothing
    }

    @Override
    public void onEndSession(Context context) {
        // do nothing
    }

    @Override
    public void onPageView() {
        // do nothing
    }

    @Override
    public void onEvent(String eventText) {
        // do nothing
    }

    @Override
    public void onPageOpen(IApplicationScreenDetails pageAppScreenDetails) {
        // do nothing
    }

    @Override
    public void onLayerSelection(String layerName) {
        // do nothing
    }

    @Override
    public void onError(String id, String message, String errorClass) {
        // do nothing
    }

    @Override
    public void reportAppAndOSVersion(String id) {
        // do nothing
    }

    @Override
    public void onRSSItemOpened(String itemLink, String itemTitle) {
        // do nothing
    }

    @Override
    public void onVideoPlayed(String videoUrl, String videoTitle) {
        // do nothing
    }
}
