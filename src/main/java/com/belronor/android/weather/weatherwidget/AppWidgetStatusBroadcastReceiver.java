/*
 * Keeps the background widget-update machinery running only while the status-bar weather
 * notification or the weather widget is in use. Each broadcast reads both on/off states fresh: the
 * status-bar one from default shared preferences, the widget one from
 * WSIWeatherDataService.checkWidgetsEnabled. Turning one consumer off disables the scheduler and
 * connectivity receivers only when the other is also off. Turning one on re-enables them and
 * broadcasts a wake-up action.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class AppWidgetStatusBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = AppWidgetStatusBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if (WxAppConfigInfo.DEBUG) {
			Log.d(TAG, "onReceive: action = " + action); //$NON-NLS-1$
		}		
		
		// The cast assumes the application object is a WeatherApp; any other Application class
		// would throw ClassCastException here.
		final WeatherApp weatherApp = (WeatherApp) context.getApplicationContext();
		// The preference defaults to true when never written, so on a fresh install the status bar
		// counts as enabled.
		final boolean isSbEnabled = isStatusBarNotificationEnabled(weatherApp);
		final boolean isWidgetEnabled = isWeatherWidgetEnabled(context);
		if (WxAppUtilStatics.ACTION_SB_DISABLED.equals(action)) {
			hideStatusBarNotifications(context);
			if (!isWidgetEnabled) {
				// Updates are torn down only when the widget is also off; otherwise they keep
				// running for the widget.
				disableUpdateBroadcats(context);
			}
		} else if (WxAppUtilStatics.ACTION_WEATHER_WIDGET_DISABLED.equals(action)) {
			// Mirror of the branch above: widget off, but the status bar still needs updates
			// unless it is off too.
			if (!isSbEnabled) {
				disableUpdateBroadcats(context);
			}
		} else if (WxAppUtilStatics.ACTION_SB_ENABLED.equals(action) || 
				WxAppUtilStatics.ACTION_WEATHER_WIDGET_ENABLED.equals(action)) {
			// re-enable the update components and wake up the widget schedule
			if (isSbEnabled || isWidgetEnabled)	{
				setComponentEnabled(AppWidgetUpdateScheduler.class, true, context);
				setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, true, context);
			}
			// The wake-up broadcast is sent even when neither flag reads true and no component was
			// re-enabled.
			context.sendBroadcast(new Intent(WxAppUtilStatics.ACTION_WAKE_UP_WIDGET));
		}			
	}
	
	/**
	 * DONT_KILL_APP lets the running process survive the component state change. The package
	 * manager keeps the setting until it is changed again, so a disabled receiver stays silent
	 * across broadcasts.
	 */
	private void setComponentEnabled(Class<?> componentClass, boolean enable, Context context) {
		final ComponentName component = new ComponentName(context, componentClass);
		context.getPackageManager().setComponentEnabledSetting(
				component, 
				(enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED 
						 : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
					PackageManager.DONT_KILL_APP);
	}
	
	private void hideStatusBarNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
		.cancel(WxAppUtilStatics.WEATHER_NOTIFICATION_ID);			
	}
	
	/**
	 * The cancel broadcast's reason is not station-not-configured, so AppWidgetUpdateScheduler
	 * treats it as cancel-everything and clears both its alarms. After that, the scheduler and
	 * connectivity receivers are disabled so they stop reacting.
	 */
	private void disableUpdateBroadcats(Context context) {
		final Intent cancelIntent = new Intent(WxAppUtilStatics.ACTION_CANCEL_WIDGET_UPDATES);
		cancelIntent.putExtra(WxAppUtilStatics.EXTRA_REASON, WxAppUtilStatics.EXTRA_REASON_SB_OR_WIDGET_DISABLED);
		context.sendBroadcast(cancelIntent);
		
		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, false, context);
	}
	    
	private boolean isStatusBarNotificationEnabled(WeatherApp weatherApp) {
		return PreferenceManager
				.getDefaultSharedPreferences(weatherApp)
				.getBoolean(weatherApp.getString(R.string.show_weather_in_sb),
						true);
	}

	private boolean isWeatherWidgetEnabled(Context context) {
		return WSIWeatherDataService.checkWidgetsEnabled(context);
	}
}
