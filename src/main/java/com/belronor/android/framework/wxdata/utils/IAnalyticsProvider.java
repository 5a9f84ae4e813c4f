/*
 * Declares the calls the app makes to record usage: a session bracketed by start and end, then
 * screens, layer choices, events, errors, versions, opened RSS items and played videos; each
 * implementation decides how these reach its service.
 */
package com.belronor.android.framework.wxdata.utils;

import android.content.Context;

import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * Reports how the app is used to an analytics service.
 */
public interface IAnalyticsProvider {

	/**
	 * Starts a usage session; called when the app comes to the foreground.
	 */
	void onStartSession(Context context);

	/**
	 * Ends the usage session started by {@link #onStartSession(Context)}.
	 */
	void onEndSession(Context context);

	void onPageView();

	void onEvent(String eventText);

	/**
	 * Reports that a screen was opened.
	 */
	void onPageOpen(IApplicationScreenDetails appScreenDetails);

	/**
	 * Reports that the user chose a map layer.
	 */
	void onLayerSelection(String layerName);

	void onError(String id, String message, String errorClass);

	void reportAppAndOSVersion(String id);

	void onRSSItemOpened(String rssLink, String rssTitle);

	void onVideoPlayed(String videoUrl, String videoTitle);
}
