/*
 * Callbacks for an RSS update: one before it starts, and one each for success with the feed and
 * for failure.
 */
package com.belronor.android.framework.wxdata.rss;

/**
 * Receives the outcome of the RSS updates of an RSSDataProvider, on the main thread.
 */
public interface RSSUpdateListener {

	void onPreRSSUpdate();

	void onRSSUpdated(RSSFeed feed);

	void onRSSUpdateFailed();
}
