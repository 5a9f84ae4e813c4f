/*
 * Installed as the default uncaught-exception handler. It reports the exception, then passes it to
 * the handler it captured when it was built.
 */
package com.belronor.android.weather.utils;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;

/**
 * Reports an uncaught exception as an error through the analytics provider, then hands it on to the
 * handler that was the default when this reporter was made (which normally ends the process).
 */
public class UncaughtExceptionFlurryReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = UncaughtExceptionFlurryReporter.class.getSimpleName();

    private static final String ERROR_ID = "Uncaught";

    private final IAnalyticsProvider analyticsProvider;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UncaughtExceptionFlurryReporter(IAnalyticsProvider analyticsProvider) {
        this.analyticsProvider = analyticsProvider;
        // The default is captured here, so the reporter must be built before it is installed;
        // otherwise it would capture itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // String.valueOf gives the class name and the message, or "null" for a null exception.
            analyticsProvider.onError(ERROR_ID, String.valueOf(ex), ex.getClass().getName());
        } catch (Throwable t) {
            // the report must not hide the original exception
            if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "failed to report an uncaught exception", t);
            }
        }
        // With no earlier handler, the exception is only reported.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
