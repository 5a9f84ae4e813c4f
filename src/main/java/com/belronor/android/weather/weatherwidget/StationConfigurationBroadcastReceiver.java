/*
 * Turns the widget machinery on or off depending on whether a weather station is configured.
 * ACTION_STATION_NOT_CONFIGURED sends a cancel broadcast with the station-not-configured reason.
 * It then disables the scheduler, the status receiver, the connectivity receiver and the UGC form
 * activity. ACTION_STATION_CONFIGURED enables the first three again, and enables the activity only
 * if UGC settings exist. Other actions are ignored.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.ui.UGCExternalFormSubmissionActivity;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class StationConfigurationBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = StationConfigurationBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (WxAppConfigInfo.DEBUG) {
			Log.d(TAG, "onReceive: action = " + action); //$NON-NLS-1$
		}

		if (WxAppUtilStatics.ACTION_STATION_CONFIGURED.equals(action)) {
			enableDependantComponents(context);
		} else if (WxAppUtilStatics.ACTION_STATION_NOT_CONFIGURED.equals(action)) {
			disableDependentComponents(context);
		}
	}

	private void disableDependentComponents(Context context) {
		// notify app widget scheduler about no stations	
		Intent cancelIntent = new Intent(WxAppUtilStatics.ACTION_CANCEL_WIDGET_UPDATES);
		// This reason sends AppWidgetUpdateScheduler down its no-station branch: it clears both
		// alarms and starts the not-configured update service once.
		cancelIntent.putExtra(WxAppUtilStatics.EXTRA_REASON, WxAppUtilStatics.EXTRA_REASON_STATION_NOT_CONFIGURED);
		context.sendBroadcast(cancelIntent);

		// disable all components waiting for station configuration
		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
		// The status receiver is disabled too, so status-bar or widget toggles cannot re-enable
		// the scheduler while no station exists.
		setComponentEnabled(AppWidgetStatusBroadcastReceiver.class, false,
				context);
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, false,
				context);
		setComponentEnabled(UGCExternalFormSubmissionActivity.class, false,
				context);
	}

	/**
	 * Only component states change here; no alarm is set. Updates resume when an enabled receiver
	 * next gets a broadcast that schedules them.
	 */
	private void enableDependantComponents(Context context) {
		// enable all components waiting for station configuration
		setComponentEnabled(AppWidgetUpdateScheduler.class, true, context);
		setComponentEnabled(AppWidgetStatusBroadcastReceiver.class, true,
				context);
		
		// restore connectivity observing in case it was stopped before
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, true,
				context);

		// ugc forms activity should be available if ugc forms exists
		final WeatherApp weatherApp = (WeatherApp) context
				.getApplicationContext();

		// The cast assumes the application object is a WeatherApp. A null UGC settings object is
		// taken as no forms, and the activity is left disabled so it cannot be launched.
		final UGCSettings ugcSettings = weatherApp.getSettingsAccessor()
				.getUGCSettings();

		final boolean isUGCEnabled = ugcSettings != null;
		setComponentEnabled(UGCExternalFormSubmissionActivity.class,
				isUGCEnabled, context);
	}

	private void setComponentEnabled(Class<?> componentClass, boolean enable,
			Context context) {
		final ComponentName component = new ComponentName(context,
				componentClass);
		context.getPackageManager()
				.setComponentEnabledSetting(
						component,
						(enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}

}
