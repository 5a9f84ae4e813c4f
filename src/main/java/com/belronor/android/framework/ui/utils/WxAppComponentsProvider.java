/*
 * Bundles the app's shared services behind one interface. A screen gets navigation, location,
 * analytics, polls, RSS, the progress indicator and configuration from its host without knowing
 * the host's class.
 */
package com.belronor.android.framework.ui.utils;

import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.rss.RSSDataProvider;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;

/**
 * The shared components that the hosting activity offers to its screens.
 */
public interface WxAppComponentsProvider {

	Navigator getNavigator();

	LocationManager getLocationManager();

	IAnalyticsProvider getAnalyticsProvider();

	/**
	 * @return the polls provider, or null when polls are off
	 */
	PollsDataProvider getPollsDataProvider();

	RSSDataProvider getRSSDataProvider();

	/**
	 * One controller serves all screens, so each screen starts and stops progress under its own
	 * keys.
	 */
	ProgressIndicatorController getProgressIndicatorController();

	WxAppConfigurationManager getConfigManager();
}
