/*
 * Drives periodic widget refreshes through AlarmManager, using two alarms: one starts the update
 * service, and one broadcasts a GPS-location renewal. onReceive dispatches by action. A cancel
 * action either clears both alarms or, when no station is configured, clears them and starts the
 * not-configured service once. Any other action, after its own handling, reschedules through
 * scheduleWidgetUpdate, but only once the location manager is initialized. The period is fixed at
 * 30 minutes (1800000 ms), and alarms use the elapsed-realtime clock so wall-clock changes do not
 * shift them.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.util.Date;

public class AppWidgetUpdateScheduler extends BroadcastReceiver {
	
	
	private static final String TAG = AppWidgetUpdateScheduler.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		if (WxAppConfigInfo.DEBUG) {
			Log.d(TAG, "onReceive :: action = " + action); //$NON-NLS-1$
		}
		
		final WeatherApp weatherApp = getWeatherApp(context); 
		
		if (WxAppUtilStatics.ACTION_CANCEL_WIDGET_UPDATES.equals(action)) {
			// A cancel intent without a reason yields EXTRA_REASON_UNKNOWN, which falls into the
			// cancel-everything branch below.
			final int reason = intent.getIntExtra(WxAppUtilStatics.EXTRA_REASON, WxAppUtilStatics.EXTRA_REASON_UNKNOWN);			
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "onReceive: cancel reason = " + reason);			 //$NON-NLS-1$
			}
			
			// 11: no station configured
			if (reason == WxAppUtilStatics.EXTRA_REASON_STATION_NOT_CONFIGURED) {
				scheduleNoStationWidgetUpdate(context);
			} else {
				// The PendingIntents are rebuilt with the same request code, action and flags used
				// when scheduling, so AlarmManager matches them to the alarms already set and
				// cancels those.
				final PendingIntent renewGPSLocationOperation = getRenewGPSLocationOperation(context);
				final PendingIntent updateWidgetOperation = getUpdateWidgetOperation(context);
				
				cancelUpdates(context, renewGPSLocationOperation, updateWidgetOperation);
			}
		} else {
			boolean continueSchedule = false;
			
			final LocationManager locationManager = weatherApp.getDataLayerAccessor().getLocationManager();
			// When the location manager is not initialized, no alarm is rescheduled, though an
			// alert acknowledgment still runs.
			boolean isLocationManagerInited = locationManager.isInitialized(); 
			
			if (WxAppUtilStatics.ACTION_NOTIFICATION_ACKNOWLEDGE_ALERT.equals(action)) {
				final WeatherAlert lastActiveAlert = weatherApp.getLastActiveAlert();
				weatherApp.setAlertAcknowledged(lastActiveAlert);
				
			} else if (WxAppUtilStatics.ACTION_RENEW_GPS.equals(action)) {				
				// If checkUpdateMobileLocation(false) returns false on an initialized manager, the
				// method returns without rescheduling, so this call sets no new update or renew
				// alarm.
				if (isLocationManagerInited && !locationManager.checkUpdateMobileLocation(false)) {
					return;
				}			
			} else if (WxAppUtilStatics.ACTION_CONTINUE_SCHEDULE.equals(action)) {
				continueSchedule = true;
			}
			
			if (isLocationManagerInited) {
				// A startOffset of 0 makes the update fire now, unless continueSchedule pushes it
				// to the next 30-minute slot.
				scheduleWidgetUpdate(
						locationManager.getLocationHolder().isMobileLocationHome(), 
						context, 0, continueSchedule); 
			}
		}
	}
	
    /**
     * Alarms run on elapsed realtime, while the last-update time is stored as wall-clock time, so
     * localTimeOffset converts between them. Example: elapsedRealtime 1,000,000 and last
     * successful update 10 minutes ago give requestedUpdate = now + 1,200,000. That is after
     * broadcastStart, so start becomes 1,000,000 + 1,200,000 = 2,200,000, i.e. 20 minutes from
     * now. With a stored 0, requestedUpdate is 1,800,000 ms after the epoch, which is long past,
     * so start stays at now.
     */
    private void scheduleWidgetUpdate(boolean isHomeGpsLocation, Context context, long startOffset, boolean continueSchedule) {
    	if (WxAppConfigInfo.DEBUG) {
    		Log.d(TAG, "scheduleWidgetUpdate"); //$NON-NLS-1$
    	}
    	
    	final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
    	final long elapsedRealtime = SystemClock.elapsedRealtime();
    	long start                 = elapsedRealtime + startOffset;    	
    	final long now             = System.currentTimeMillis();
    	final long broadcastStart  = now + startOffset;    	
    	// Wall-clock minus elapsed time; subtracting it turns a wall-clock timestamp into an
    	// elapsed-realtime alarm time.
    	final long localTimeOffset = now - elapsedRealtime;
    	
    	if (continueSchedule) {
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		final long lastSuccessfulUpdate = prefs.getLong(WxAppUtilStatics.KEY_LAST_SUCCESSFUL_UPDATE_TIME, 0);
    		
    		// next update on the last schedule, 30 minutes after the last successful one
    		long requestedUpdate = lastSuccessfulUpdate + 1800000L;
    		// Only ever delays the first update. If the 30-minute mark has already passed, the
    		// update runs at once.
    		if (broadcastStart < requestedUpdate) {
    			if (WxAppConfigInfo.DEBUG) {
    				Log.d(TAG, "scheduleWidgetUpdate: continuing last schedule");  //$NON-NLS-1$
    				Log.d(TAG, "new start = " + new Date(broadcastStart) + "; actual = " + new Date(requestedUpdate)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    			}
    			start = requestedUpdate - localTimeOffset;
    		}
    	}
    	
    	if (WxAppConfigInfo.DEBUG) {
    		Log.d(TAG, "scheduleWidgetUpdate: start time = " + new Date(start + localTimeOffset)); //$NON-NLS-1$
    	}
    	
        // GPS-home mode uses one-shot alarms: the update at start, then a renew-GPS broadcast 30
        // minutes later. When that broadcast arrives back here as ACTION_RENEW_GPS, it reschedules
        // both, which keeps the chain going.
        if (isHomeGpsLocation) {
            if (WxAppConfigInfo.DEBUG) {
            	Log.d(TAG, "scheduleWidgetUpdate: home is GPS: single start of update service now"); //$NON-NLS-1$
            	Log.d(TAG, "scheduleWidgetUpdate: home is GPS: next GPS renew: " + new Date(start + localTimeOffset + 1800000L)); //$NON-NLS-1$
            }
        	
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, start, getUpdateWidgetOperation(context));
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, start + 1800000L, getRenewGPSLocationOperation(context));
            
        } else {        	
            if (WxAppConfigInfo.DEBUG) {
            	Log.d(TAG, "scheduleWidgetUpdate: schedule update service"); //$NON-NLS-1$
            }
            
            // Fixed-location mode drops any pending GPS renewal and relies on one repeating
            // 30-minute update alarm. Setting it with the matching PendingIntent replaces any
            // earlier update alarm.
            alarmManager.cancel(getRenewGPSLocationOperation(context));
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, start, 1800000L, getUpdateWidgetOperation(context));            
        }
    }
    
    /**
     * Both alarms are cleared, and the not-configured service is started once directly instead of
     * on a timer.
     */
    private void scheduleNoStationWidgetUpdate(Context context) {
    	if (WxAppConfigInfo.DEBUG) {
    		Log.d(TAG, "scheduleNoStationWidgetUpdate"); //$NON-NLS-1$
    	}
    	
    	final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
        if (WxAppConfigInfo.DEBUG) {
        	Log.d(TAG, "scheduleNoStationWidgetUpdate: schedule update service " + new Date(System.currentTimeMillis())); //$NON-NLS-1$
        }
        
        alarmManager.cancel(getRenewGPSLocationOperation(context));
        alarmManager.cancel(getUpdateWidgetOperation(context));
        context.startService(new Intent(WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED)
        		.setPackage(context.getPackageName()));
    }
    
    private PendingIntent getUpdateWidgetOperation(Context context) {
    	// Request code 0 and flags 0 give every call a PendingIntent equal to earlier ones, which
    	// cancel and replace both depend on.
    	return PendingIntent.getService(context, 0, new Intent(WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET)
    			.setPackage(context.getPackageName()), 0);
    }

	private PendingIntent getRenewGPSLocationOperation(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(WxAppUtilStatics.ACTION_RENEW_GPS), 0);
	}
	
	private WeatherApp getWeatherApp(Context context) {
		return (WeatherApp) context.getApplicationContext();
	}	
	
	/**
	 * Cancels each given operation in turn; with no arguments it does nothing.
	 */
	private void cancelUpdates(Context context, PendingIntent ... pintents) {
      	if (WxAppConfigInfo.DEBUG) {
    		Log.d(TAG, "cancelUpdates: canceling everything"); //$NON-NLS-1$
    	}
		
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);									
		for (PendingIntent pintent : pintents) {
			alarmManager.cancel(pintent);
		}
	}
	
}
