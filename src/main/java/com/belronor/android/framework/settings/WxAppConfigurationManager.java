/*
 * Builds the settings once in the constructor, then keeps them current through a single background
 * loader that alternates fetching and pausing. A parsed result is handed to the main thread, which
 * swaps it into the accessor, shows the message and calls a snapshot of the listeners. loading and
 * failedAttempts are shared between threads and are only touched under this object's monitor. The
 * listener list has its own lock.
 */
package com.belronor.android.framework.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WarningStyleSettings;
import com.belronor.android.weather.utils.settings.WxAppConfigParser;
import com.belronor.android.weather.utils.settings.WxAppSettings;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;
import com.belronor.android.weather.utils.settings.WxAppSkinSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Builds the app's settings: the skin (res/raw/app_skin.xml), the settings accessor and the
 * default configuration shipped with the app (res/raw/app_config.xml). Then it fetches the
 * override configuration from the default's OverrideConfigURL on a background thread and, when
 * it arrives, applies it on top of the default, shows its message (MSG) in a toast and tells the
 * listeners on the main thread. A fetch that fails is tried again after a pause, at most three
 * attempts in all.
 */
public class WxAppConfigurationManager {

    /**
     * Told on the main thread when an override configuration has been applied.
     */
    public interface OverrideConfigUpdateListener {
        void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor);
    }

    private static final String TAG = WxAppConfigurationManager.class.getSimpleName();

    /**
     * Counts failures over the whole life of the manager, not per call: once three fetches have
     * failed in total, all loading ends.
     */
    private static final int MAX_FAILED_ATTEMPTS = 3;
    /**
     * Worst case, three failures are separated by two pauses, about 60 seconds in all before
     * giving up.
     */
    private static final long RETRY_DELAY_MS = 30 * 1000L;
    private static final String CHARSET = "UTF-8";

    private final Context context;
    private final WxAppSettingsAccessor settingsAccessor;
    /**
     * Bound to the main looper, so it can be built on any thread and its posts always run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OverrideConfigUpdateListener> listeners = new ArrayList<OverrideConfigUpdateListener>();

    private int failedAttempts;
    /**
     * True while a loader thread runs, so a second loadOverrideConfig does not start another.
     */
    private boolean loading;

    /**
     * Reads the skin and the default configuration (an unreadable one throws
     * IllegalStateException) and starts fetching the override configuration.
     */
    public WxAppConfigurationManager(WeatherApp app) {
        context = app;
        WxAppSkinSettings skinSettings = new WxAppSkinSettings(R.raw.app_skin, app);
        settingsAccessor = new WxAppSettingsAccessor(app, skinSettings, new WarningStyleSettings());
        // The default must be in place before StringsHelper gets the accessor and before the fetch
        // starts, because the fetch reads the OverrideConfigURL from it.
        settingsAccessor.setAppSettings(loadDefaultConfig());
        StringsHelper.setSettings(settingsAccessor);
        loadOverrideConfig();
    }

    public WxAppSettingsAccessor getSettingsAccessor() {
        return settingsAccessor;
    }

    public void registerOverrideConfigListener(OverrideConfigUpdateListener listener) {
        synchronized (listeners) {
            // Duplicates are refused, so a listener registered twice is still called once per
            // update.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterOverrideConfigListener(OverrideConfigUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fetches the override configuration in the background, unless the default names no
     * OverrideConfigURL, a fetch is running, or three attempts have failed.
     */
    public synchronized void loadOverrideConfig() {
        final String url = settingsAccessor.getOverrideConfigUrl();
        if (url == null || url.trim().length() == 0 || loading || failedAttempts >= MAX_FAILED_ATTEMPTS) {
            return;
        }
        // Set under the monitor before the thread starts, so two callers cannot both pass the
        // check.
        loading = true;
        Thread loader = new Thread(TAG) {
            @Override
            public void run() {
                // Stops on the first success, or after a failure once waitForRetry reports no
                // attempt left or an interrupt.
                while (!fetchOverrideConfig(url.trim()) && waitForRetry()) {
                    // tried again after the pause
                }
                // Cleared under the same monitor that loadOverrideConfig reads it under, so a
                // later call sees that the loader has ended.
                synchronized (WxAppConfigurationManager.this) {
                    loading = false;
                }
            }
        };
        // A daemon thread does not keep the VM alive while it sleeps between attempts.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * One attempt: the default with the override parsed on top of it. Returns false when it
     * failed (and counts the failure).
     */
    private boolean fetchOverrideConfig(String url) {
        try {
            String xml = WSIServerConnector.getConnector().loadResourceAsString(url, CHARSET);
            // Each attempt parses a fresh default and then the override into that copy, so the
            // live settings stay untouched until the main thread swaps the result in. An
            // unreadable default throws IllegalStateException here, which is counted as a failed
            // attempt.
            final WxAppSettings settings = loadDefaultConfig();
            new WxAppConfigParser(settings).parseConfigFile(new ByteArrayInputStream(xml.getBytes(CHARSET)));
            // The toast needs the main thread, and applying here keeps listener calls on the
            // thread the interface promises.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyOverrideConfig(settings);
                }
            });
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "override config loaded from " + url);
            return true;
        } catch (ConnectionException e) {
            onAttemptFailed(url, e);
        } catch (IOException e) {
            onAttemptFailed(url, e);
        } catch (SAXException e) {
            onAttemptFailed(url, e);
        } catch (RuntimeException e) {
            // a well-formed file with elements out of place
            onAttemptFailed(url, e);
        }
        return false;
    }

    /**
     * Synchronized because waitForRetry and loadOverrideConfig read the counter from other
     * threads.
     */
    private synchronized void onAttemptFailed(String url, Exception e) {
        failedAttempts++;
        if (WxAppConfigInfo.DEBUG) Log.w(TAG, "override config from " + url + " failed, attempt "
                + failedAttempts + " of " + MAX_FAILED_ATTEMPTS, e);
    }

    /**
     * Pauses before the next attempt; false when no attempt is left.
     */
    private boolean waitForRetry() {
        // The monitor is held only for the check, not for the sleep, so loadOverrideConfig callers
        // are not blocked for 30 seconds.
        synchronized (this) {
            if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
                return false;
            }
        }
        try {
            Thread.sleep(RETRY_DELAY_MS);
            return true;
        } catch (InterruptedException e) {
            // An interrupt ends the retries without counting a failure, and the loader then clears
            // loading.
            return false;
        }
    }

    private void applyOverrideConfig(WxAppSettings settings) {
        settingsAccessor.setAppSettings(settings);
        String message = settingsAccessor.getOverrideConfigUpdateMessage();
        if (message != null && message.trim().length() > 0) {
            Toast.makeText(context, message.trim(), Toast.LENGTH_LONG).show();
        }
        List<OverrideConfigUpdateListener> toNotify;
        synchronized (listeners) {
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may unregister itself during the callback without breaking the loop.
            toNotify = new ArrayList<OverrideConfigUpdateListener>(listeners);
        }
        for (OverrideConfigUpdateListener listener : toNotify) {
            listener.onAppConfigUpdated(settingsAccessor);
        }
    }

    /**
     * Parses the configuration shipped with the app.
     */
    private WxAppSettings loadDefaultConfig() {
        WxAppSettings settings = new WxAppSettings();
        InputStream in = context.getResources().openRawResource(R.raw.app_config);
        try {
            new WxAppConfigParser(settings).parseConfigFile(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the default configuration", e);
        } catch (SAXException e) {
            throw new IllegalStateException("Cannot parse the default configuration", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                if (WxAppConfigInfo.DEBUG) Log.w(TAG, "cannot close the default configuration", e);
            }
        }
        return settings;
    }
}
