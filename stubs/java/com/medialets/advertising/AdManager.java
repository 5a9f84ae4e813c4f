/*
 * Plain stand-in for the Medialets ad SDK (com.medialets.advertising), which cannot be had here. It
 * offers only the members the app calls and never delivers an ad: the ad sync always fails and the
 * sync listener is told so, so the app's own no-ad path runs.
 */
package com.medialets.advertising;

import android.app.Activity;
import android.util.Log;

public class AdManager {
    private static final String TAG = "MedialetsAdManager(stand-in)";
    /**
     * The error code handed to SyncListener.onSyncFailed: no ads can be had.
     */
    private static final int ERROR_NO_ADS = 1;

    private static AdManager instance;

    public interface ServiceListener {
        void onServiceConnected();
    }

    public interface SyncListener {
        void onSyncStarted();

        void onSyncComplete();

        void onSyncFailed(int errorCode);
    }

    private ServiceListener serviceListener;
    private SyncListener syncListener;

    private AdManager() {
    }

    public static synchronized AdManager getInstance(String apiKey, String appVersion) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
    }

    public void useTestServers() {
    }

    /**
     * Starts an ad sync, which fails at once: there are no ads.
     */
    public void start(Activity activity) {
        Log.d(TAG, "start: no ads available");
        SyncListener listener = syncListener;
        if (listener != null) {
            listener.onSyncStarted();
            listener.onSyncFailed(ERROR_NO_ADS);
        }
    }

    public void resume(Activity activity) {
    }

    public void stop(Activity activity) {
    }
}
