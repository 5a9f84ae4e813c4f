package com.belronor.android.weather.ui.fragment;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.ui.viewadapter.AlertsListWeatherAdapter;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * Alerts list screen, always shown in portrait.
 */
public class AlertsListFragment extends WeatherFragment {
	
	/**
	 * Gets layout.
	 *
	 * @return the resource id of layout
	 */
	@Override
	protected int getLayout(){
		 return R.layout.fragment_alerts_list;
	}
	
	/**
	 * Init an appropriate view adapter for current fragment 
	 */
	@Override
	protected WeatherViewAdapter initWeatherViewAdapter(View container) {
		TextView emptyListView = (TextView) container.findViewById( android.R.id.empty);
		ListView alertListView = (ListView) container.findViewById(R.id.alert_list);
		// The empty TextView is shown instead of the list while it has no items. The same view is
		// also handed to the adapter.
		alertListView.setEmptyView(emptyListView);
		// Requires mapApp to be a WeatherApp, otherwise the cast throws.
		return new AlertsListWeatherAdapter(alertListView, emptyListView,
				componentsProvider.getNavigator(), componentsProvider.getLocationManager(),
				(WeatherApp) mapApp);
	}
	
	/**
	 * Gets view for background.
	 *
	 * @return the resource id of view to which the background will be assigned.
	 */
	@Override
	protected int getViewForBackground() {
		return R.id.background_holder;
	}
	
	
	/**
	 * Gets orientation which should be applied to current screen.
	 * @return the orientation
	 */
	@Override
	protected int getRequestedOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	@Override
	protected IApplicationScreenDetails getScreenDetails() {
		return ApplicationScreenDetails.ALERTS;
	}
}
