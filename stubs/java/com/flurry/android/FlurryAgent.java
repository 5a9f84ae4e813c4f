/*
 * Plain stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which cannot be had
 * here. It offers only the members the app calls and sends nothing; the calls are only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent(stand-in)";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "onError: " + errorId + ", " + message + ", " + errorClass);
    }
}
