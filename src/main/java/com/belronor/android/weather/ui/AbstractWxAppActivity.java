/*
 * Gives each hosted screen the application's shared components. The location manager, polls
 * provider, analytics and configuration come from the WeatherApp application object on every call.
 * The RSS provider and the progress indicator controller are created on first use and kept per
 * activity instance. Analytics sessions open in onStart after super and close in onStop before
 * super, so each visible period is counted once.
 */
package com.belronor.android.weather.ui;

import android.support.v4.app.FragmentActivityFeature;
import android.view.View;
import android.widget.ProgressBar;

import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.ui.utils.ProgressIndicatorController;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.rss.RSSDataProvider;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.R;

/**
 * Base of the activities other than the main one that host app screens: it offers the screens the
 * application's shared components and keeps the analytics session while it is started. The
 * subclass supplies its navigator.
 */
public abstract class AbstractWxAppActivity extends FragmentActivityFeature implements WxAppComponentsProvider {

    private ProgressIndicatorController progressIndicatorController;
    private RSSDataProvider rssDataProvider;

    @Override
    protected void onStart() {
        super.onStart();
        getAnalyticsProvider().onStartSession(this);
    }

    @Override
    protected void onStop() {
        getAnalyticsProvider().onEndSession(this);
        super.onStop();
    }

    protected WeatherApp getWeatherApp() {
        // The cast holds only while the manifest's application class is WeatherApp; any other
        // class throws ClassCastException in every getter below.
        return (WeatherApp) getApplication();
    }

    @Override
    public LocationManager getLocationManager() {
        return getWeatherApp().getDataLayerAccessor().getLocationManager();
    }

    @Override
    public IAnalyticsProvider getAnalyticsProvider() {
        return getWeatherApp().getAnalyticsProvider();
    }

    @Override
    public PollsDataProvider getPollsDataProvider() {
        return getWeatherApp().getDataLayerAccessor().getPollsDataProvider();
    }

    @Override
    public RSSDataProvider getRSSDataProvider() {
        // Lazy and per activity: each activity has its own RSSDataProvider, not shared with other
        // activities.
        if (rssDataProvider == null) {
            rssDataProvider = new RSSDataProvider();
        }
        return rssDataProvider;
    }

    /**
     * Drives the layout's view R.id.progress_indicator; a layout without one gets a progress view
     * that is never shown.
     */
    @Override
    public ProgressIndicatorController getProgressIndicatorController() {
        if (progressIndicatorController == null) {
            // Looked up only on the first call and then cached. A call before setContentView finds
            // no view, and the hidden placeholder ProgressBar is then kept for the activity's
            // whole life.
            View indicator = findViewById(R.id.progress_indicator);
            if (indicator == null) {
                indicator = new ProgressBar(this);
            }
            progressIndicatorController = new ProgressIndicatorController(indicator);
        }
        return progressIndicatorController;
    }

    @Override
    public WxAppConfigurationManager getConfigManager() {
        return getWeatherApp().getConfigManager();
    }
}
