/*
 * Pauses widget updates while the device is offline and resumes them when a network returns. The
 * last seen state is stored in default shared preferences, and only a change from it acts. Losing
 * connectivity sends a cancel broadcast with the disconnected reason and disables the scheduler.
 * Regaining it re-enables the scheduler and broadcasts ACTION_CONTINUE_SCHEDULE. A repeated
 * broadcast of the same state does nothing.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectivityChangeBroadcastReceiver.class
			.getSimpleName();

	/**
	 * The stored state holds CONNECTION_STATUS_AVAILABLE or CONNECTION_STATUS_NOT_AVAILABLE; a
	 * missing key is read as -1 for logging only.
	 */
	private static final String KEY_CONNECTION_STATUS = "connection_status";

	private static final int CONNECTION_STATUS_AVAILABLE = 5;
	private static final int CONNECTION_STATUS_NOT_AVAILABLE = 6;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (WxAppConfigInfo.DEBUG) {
			Log.d(TAG, "onReceive: connectivity intent = " + intent); //$NON-NLS-1$
			for (String extraKey : intent.getExtras().keySet()) {
				Log.d(TAG, "extra " + extraKey + " = "
						+ intent.getExtras().get(extraKey));
			}
		}

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();

		final boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if (noConnectivity) {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "no connectivity"); //$NON-NLS-1$				
			}

			int connectionStatus = preferences.getInt(KEY_CONNECTION_STATUS,
					-1);
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "savedConnectivityState = " + connectionStatus); //$NON-NLS-1$
			}

			// A missing key counts as available here, so the first disconnect after install is
			// treated as a change and cancels updates.
			if (preferences.getInt(KEY_CONNECTION_STATUS,
					CONNECTION_STATUS_AVAILABLE) != CONNECTION_STATUS_NOT_AVAILABLE) {
				preferencesEditor.putInt(KEY_CONNECTION_STATUS,
						CONNECTION_STATUS_NOT_AVAILABLE);
				// The new state is saved before acting, so a repeat no-connectivity broadcast
				// finds NOT_AVAILABLE and is skipped.
				preferencesEditor.commit();

				disableUpdateBroadcats(context);
			}
		} else {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "has connectivity"); //$NON-NLS-1$
			}

			final NetworkInfo networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			int connectionStatus = preferences.getInt(KEY_CONNECTION_STATUS,
					-1);
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "savedConnectivityState = " + connectionStatus); //$NON-NLS-1$
			}

			// A missing key also counts as available here, so a connected broadcast re-enables
			// anything only after a recorded disconnect. A null or unavailable NetworkInfo leaves
			// the stored state untouched.
			if (networkInfo != null
					&& networkInfo.isAvailable()
					&& preferences.getInt(KEY_CONNECTION_STATUS,
							CONNECTION_STATUS_AVAILABLE) != CONNECTION_STATUS_AVAILABLE) {
				preferencesEditor.putInt(KEY_CONNECTION_STATUS,
						CONNECTION_STATUS_AVAILABLE);
				preferencesEditor.commit();

				setComponentEnabled(AppWidgetUpdateScheduler.class, true,
						context);
				// Continuing the schedule resumes at 30 minutes after the last successful update
				// if that time is still ahead; otherwise it updates now.
				context.sendBroadcast(new Intent(
						WxAppUtilStatics.ACTION_CONTINUE_SCHEDULE));
			}
		}
	}

	/**
	 * Only the scheduler is disabled, not this receiver, so connectivity changes are still heard
	 * and can switch the scheduler back on.
	 */
	private void disableUpdateBroadcats(Context context) {
		final Intent cancelIntent = new Intent(
				WxAppUtilStatics.ACTION_CANCEL_WIDGET_UPDATES);

		cancelIntent.putExtra(WxAppUtilStatics.EXTRA_REASON, WxAppUtilStatics.EXTRA_REASON_DISCONNECTED);
		context.sendBroadcast(cancelIntent);

		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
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
