/*
 * Runs each incoming intent on the IntentService worker thread and publishes the home location's
 * weather in two ways: a status bar notification built from RemoteViews, and a broadcast for the
 * home screen widgets. onHandleIntent refreshes the status bar preference and the widget presence
 * flag, then picks one outcome: station not configured, location manager not ready, no home
 * location, no network with no earlier update, or weather data fetched through the application's
 * data layer accessor. Alert state kept on WeatherApp (last active alert, acknowledged alert)
 * decides whether an alert icon replaces the temperature icon and whether lights, sound or
 * vibration fire. The time of the last data update is cached in a field and mirrored in default
 * shared preferences, where 0 means none has been recorded yet.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.WeatherAlertNotificationMode;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.utils.WxAppServiceUtils;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.AcknowledgementActivity;
import com.belronor.android.weather.ui.SplashScreen;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppDataLayerAccessor;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public class WSIWeatherDataService extends IntentService {
	
	public static final String TAG = "WSIWeatherDataService";
	
	/**
	 * Sent to messageQueue after a successful data update so the success time is written to
	 * preferences.
	 */
	protected static final int MESSAGE_SUCCESSFUL_UPDATE = 104;
	
	private static final String NEGATIVE_SIGN = "n";
	private static final String NOTIFICATION_ICON_PREFIX = "ic_stat_notify_degree_";
	
	/**
	 * ORed onto the LED colour unpacked from notifFlags, because the packing drops the alpha byte
	 * and the LED needs an opaque ARGB value.
	 */
	private static final int LED_LIGHT_COLOR_ALPHA = 0xFF000000;
	
	/**
	 * notifFlags packs two values: the low 8 bits hold Notification defaults, and the bits from 8
	 * up hold the LED RGB colour.
	 */
	private static final int RGB_BITWISE_SHIFT = 8;
	private static final int NOTIFICATION_DEFAULTS_MASK = 0xff;
	
	/**
	 * Set by init() together with weatherApp, and used for every location and weather lookup.
	 */
	private WxAppDataLayerAccessor accessor;
	/**
	 * Cached PendingIntents for the acknowledgement screen, built once per service instance: one
	 * without alert data and one flagged as alert visible.
	 */
	private PendingIntent ackIntent;
	
	private PendingIntent ackIntentWithAlert;
	private NotificationManager nm;
	
	private WeatherApp weatherApp;
	
	/**
	 * Set by init(); the station-not-configured path never sets it.
	 */
	private boolean initialized;
	private boolean isStatusBarNotificationEnabled;
	private boolean isWeatherWidgetEnabled;

	/**
	 * 0 means no update time is known; the real value is loaded lazily from preferences by
	 * getWeatherInfoUpdateTime().
	 */
	private long weatherInfoUpdateTime = 0;
	/**
	 * Guards the lazy load so preferences are read at most once per service instance unless the
	 * setter runs first.
	 */
	private boolean isWeatherInfoUpdateTimeInitialized;

	/**
	 * Widget provider classes that checkWidgetsEnabled and isSingleWidgetAdded count instances of.
	 */
	private static Class<?>[] knownWidgets = {
			WSIWeatherWidget2x2.class,
			WSIWeatherWidget2x1.class,
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * handleMessage runs there rather than on the worker thread.
	 */
	private Handler messageQueue = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SUCCESSFUL_UPDATE:
				// weatherApp is non-null here because the message is only sent from the path that
				// called init().
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(weatherApp).edit();
				long sysTimeInMillis = System.currentTimeMillis();
				editor.putLong(WxAppUtilStatics.KEY_LAST_SUCCESSFUL_UPDATE_TIME, sysTimeInMillis);
				editor.commit();
				if (WxAppConfigInfo.DEBUG) {
					Log.d(TAG, "handleMessage: last successful update at "
							+ new Date(sysTimeInMillis));
				}
				break;

			default:
				Log.w(TAG, "handleMessage: unknown message = " + msg.what);
				break;
			}
		}
	};

	/**
	 * Returns true as soon as any known widget class has at least one placed instance, and false
	 * when none do.
	 */
	public static boolean checkWidgetsEnabled(Context context) {
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (Class<?> widgetClass : knownWidgets) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
			if (appWidgetIds.length > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when at most one widget is placed across all known classes. A class with two or more
	 * instances returns false at once. One 2x2 plus one 2x1 gives a total of 2, which is also
	 * false; no widgets at all gives true.
	 */
	public static boolean isSingleWidgetAdded(Context context) {
		
		boolean result = false;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int totalWidgetsCount = 0;
		for (Class<?> widgetClass : knownWidgets) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
			if (appWidgetIds.length > 1) {
				return result;
			}
			totalWidgetsCount += appWidgetIds.length;
		}	
		if (totalWidgetsCount <= 1) {
			result = true;
		}
		
		return result;
	}
	
	public WSIWeatherDataService() {
		// The name is passed to IntentService for its worker thread.
		super(WSIWeatherDataService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every updateNotification overload ends up posting through nm.
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (WxAppConfigInfo.DEBUG) {
			Log.d(TAG, "onHandleIntent :: action = " + intent.getAction());
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both flags are re-read on every intent, so settings changes and widgets added or removed
		// between runs take effect on the next update.
		isStatusBarNotificationEnabled = prefs.getBoolean(getString(R.string.show_weather_in_sb), true);
		isWeatherWidgetEnabled = checkWidgetsEnabled(getApplicationContext());
		
		Location homeLocation;
		WeatherInfo weatherInfo;
		
		// This branch skips init() and the location lookup, so it relies only on nm, the flags
		// above and resources.
		if (WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED.equals(intent.getAction())) {
			stationNotConfiguredNotification();
		} else {
			
			if (!initialized) {
				init();
			}
			
			LocationManager locationManager = accessor.getLocationManager();
			// Without an initialized location manager there is no location name yet, so a generic
			// no-location text stands in for it.
			if (!locationManager.isInitialized()) {
				if (WxAppConfigInfo.DEBUG) {
					Log.d(TAG, "onHandleIntent :: location manager haven't been initialized yet");
				}
				noWeatherDataNotification(getString(R.string.no_location_data));
			} else {
				homeLocation = accessor.getLocationManager().getHomeLocation();
				if (WxAppConfigInfo.DEBUG) {
					Log.d(TAG, "onHandleIntent :: homeLocation = " + homeLocation);
				}
				
				if (homeLocation == null) {
					// With no home location, a failure notice is shown only when the home is not
					// the mobile location; otherwise the earlier notification and widgets are left
					// unchanged.
					if (!accessor.getLocationManager().getLocationHolder().isMobileLocationHome()) {
						locationRetrieveFailedNotification();
					}
					if (WxAppConfigInfo.DEBUG) {
						Log.d(TAG, "onHandleIntent :: end no location; thread = " + Thread.currentThread().getId());
					}
				} else if (!WSIServerConnector.getConnector().isNetworkAvailable(getApplicationContext()) && isWeatherInfoUpdateTimeUndefined()) {
					// network is off and no weather info update time has been stored yet
					noWeatherDataNotification(homeLocation.getShortDescription());
					if (WxAppConfigInfo.DEBUG) {
						Log.d(TAG, "onHandleIntent :: end network unavailable; thread = " + Thread.currentThread().getId());
					}
				} else {
					// This branch is reached even when offline, as long as an update time was
					// recorded earlier.
					weatherInfo = accessor.getWeatherDataProvider().
							getWeatherInfoForLocation(homeLocation);
	
					if (WxAppConfigInfo.DEBUG) {
						Log.d(TAG, "onHandleIntent :: weatherInfo = " + weatherInfo);
					}
					
					if (weatherInfo != null) {
						updateWithWeatherData(weatherInfo, weatherApp.getSettingsAccessor().
								getCurrentTemperatureUnits(), homeLocation);
						// Posted to the Handler, so the success timestamp is written on the
						// Handler's thread after the notification and broadcast are issued.
						messageQueue.sendEmptyMessage(MESSAGE_SUCCESSFUL_UPDATE);
					} else {
						noWeatherDataNotification(homeLocation.getShortDescription());
						if (WxAppConfigInfo.DEBUG) {
							Log.d(TAG, "onHandleIntent :: end no weather data; thread = " + Thread.currentThread().getId());
						}
					}
				}
			}
		}
	}

	
	/**
	 * weatherApp and accessor are fetched only once; later calls just set the flag again.
	 */
	private void init() {
		if (weatherApp == null) {
			weatherApp = (WeatherApp) getApplication();
			accessor = weatherApp.getDataLayerAccessor();
		}
		initialized = true;
	}

	/**
	 * Intent.filterEquals ignores extras, so the alert action is what keeps the two cached
	 * PendingIntents from colliding under the same request code 0.
	 */
	private PendingIntent getAcknowledgementActivityPendingIntent(boolean isAlertVisible) {
		if (isAlertVisible) {
			if (ackIntentWithAlert == null) {
				Intent intent = new Intent(getApplicationContext(),
						AcknowledgementActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(WxAppUtilStatics.ACTION_NOTIFICATION_ACKNOWLEDGE_ALERT);
				intent.putExtra(WxAppUtilStatics.ALERT_VISIBLE_KEY, true);
				ackIntentWithAlert = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			}
			return ackIntentWithAlert;
		} else {
			if (ackIntent == null) {
				Intent intent = new Intent(getApplicationContext(),
						AcknowledgementActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ackIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			}
			return ackIntent;
		}
	}

	/**
	 * Shortest overload: uses the acknowledgement intent without alert data and notifFlags 0, so
	 * no lights, sound or vibration.
	 */
	private void updateNotification(int iconResId, String message, RemoteViews remoteView) {
		updateNotification(iconResId, message, remoteView, getAcknowledgementActivityPendingIntent(false));
	}

	private void updateNotification(int iconResId, String message, RemoteViews remoteView,
			PendingIntent pendIntent) {
		updateNotification(iconResId, message, remoteView, pendIntent, 0);
	}

	private void updateNotification(int iconResId, String message, RemoteViews remoteView,
			PendingIntent pendIntent, int notifFlags) {
		// FLAG_NO_CLEAR keeps the notification from being swiped away, and the fixed notification
		// id makes each call replace the previous one.
		Notification notification = new Notification(iconResId, message, System.currentTimeMillis());
		notification.contentIntent = pendIntent;
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		// Unpacks the LED colour. For example, green 0xFF00FF00 was stored as 0x00FF0000 (shifted
		// left 8, alpha lost); shifted right 8 it gives 0x0000FF00, and ORing the alpha restores
		// 0xFF00FF00. A black RGB unpacks to 0, so no lights are set.
		int ledColor = notifFlags >>> RGB_BITWISE_SHIFT;
		if (ledColor != 0) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = ledColor | LED_LIGHT_COLOR_ALPHA;
		}
		// notification flags defaults:
		// DEFAULT_SOUND = 1, DEFAULT_VIBRATE = 2, DEFAULT_LIGHTS = 4
		notification.defaults = notifFlags & NOTIFICATION_DEFAULTS_MASK;
		
		notification.contentView = remoteView;
		nm.notify(WxAppUtilStatics.WEATHER_NOTIFICATION_ID, notification);
	}

	/**
	 * Chooses the status bar icon, the tap target and the alert effects from the top alert,
	 * alerts.get(0), compared with the alert state stored on weatherApp. An unacknowledged alert
	 * that passes the notification-mode filter replaces the temperature icon. Effects fire only
	 * when the top alert changed since the last run.
	 */
	private void updateNotification(String locationName,
			RemoteViews remoteViews, CurrentConditions currentConditions,
			int currentTempInteger, List<WeatherAlert> alerts) {
		boolean needSbIcon = true;
		WeatherAlert currentAlert = null;
		int notifFlags = 0;
		WeatherAlert lastActiveAlert = weatherApp.getLastActiveAlert();
		boolean isSbAlertTriggered = false;
		if (!alerts.isEmpty()) {
			currentAlert = alerts.get(0);
			
			WeatherAlert currentAck = weatherApp.getAcknowledgedAlert();
			if (!currentAlert.equals(lastActiveAlert)) {
				// The alert counts as triggered when the top alert differs from the last one
				// shown, or when the list is empty but an alert was still recorded.
				isSbAlertTriggered = true;
			}
			if (!currentAlert.equals(currentAck) && isShowAlerts(currentAlert)) {
				needSbIcon = false;
			}
		} else if (lastActiveAlert != null) {
			isSbAlertTriggered = true;
		}
		
		int sbResId;
		PendingIntent ackIntentResult;
		if (needSbIcon) {
			// alert needn't to be displayed anymore
			ackIntentResult = getAcknowledgementActivityPendingIntent(false);
			if (currentConditions != null) {
				// The temperature icon is used only when current conditions exist; otherwise the
				// generic wx_86 icon is shown.
				sbResId = getSbDegreeIconRes(currentTempInteger);
			} else {
				sbResId = R.drawable.wx_86;
			}
			
		} else {
			if (isSbAlertTriggered) {
				// Lights, sound and vibration are added only on a change, so repeated updates for
				// the same alert stay silent.
				notifFlags = getNotificationFlags(currentAlert);
			}
			ackIntentResult = getAcknowledgementActivityPendingIntent(true);
			sbResId = getAlertIcon(currentAlert.getType());
		}
		
		if (isSbAlertTriggered) {
			// currentAlert is null when the list is empty, so this clears the stored alert once
			// alerts go away.
			weatherApp.setLastActiveAlert(currentAlert);
		}
		updateNotification(sbResId, locationName, remoteViews, ackIntentResult, notifFlags);
	}
	
	/**
	 * In CRITICAL mode an alert is shown only if its type string matches an entry in the critical
	 * headlines resource array; every other mode shows all alerts.
	 */
	private boolean isShowAlerts(WeatherAlert alert) {
		WeatherAlertNotificationMode mode = weatherApp.getSettingsAccessor().getWeatherAlertNotificationMode();
		switch (mode) {
		case CRITICAL:
			String[] criticalHeadlines = getResources().getStringArray(R.array.critical_alert_headlines);
		    String alertHeadline = alert.getStrType();

			for (String headline : criticalHeadlines) {
		        if (headline.equals(alertHeadline)) {
		            return true;
		        }
		    }
		    return false;
		default:
			return true;
		}
	}
	
	/**
	 * Builds the packed notifFlags value. For example, with LEDs and sound on, the alert colour
	 * shifted left 8 is ORed with DEFAULT_SOUND in the low byte, where updateNotification reads it
	 * back.
	 */
	private int getNotificationFlags(WeatherAlert alert) {
		int result = 0;
		
		WxAppSettingsAccessor settingsAccessor = weatherApp.getSettingsAccessor();
		if (settingsAccessor.useNotificationLedLights()) {
			result |= (getAlertColor(alert.getType()) << RGB_BITWISE_SHIFT);
		}
		
		if (settingsAccessor.useNotificationSounds()) {
			result |= Notification.DEFAULT_SOUND;
		}
		
		if (settingsAccessor.useNotificationVibro()) {
			result |= Notification.DEFAULT_VIBRATE;
		}
		return result;
	}


	
	/**
	 * Tapping this notification opens SplashScreen instead of the acknowledgement screen, and
	 * widgets get their own broadcast for the same state.
	 */
	private void stationNotConfiguredNotification() {
		Intent intent;
		
		RemoteViews weatherDataLayout = new RemoteViews(getPackageName(), R.layout.status_bar_notification_info_line_layout);
		weatherDataLayout.setTextViewText(R.id.sb_info_line,
				getResources().getString(R.string.station_not_configured_message));
		if (isStatusBarNotificationEnabled) {
			updateNotification(
					R.drawable.wx_86,
					getString(R.string.station_not_configured_message),
					weatherDataLayout, getStationConfigureOperation());
		}

		if (isWeatherWidgetEnabled) {
			intent = new Intent(WxAppUtilStatics.ACTION_STATION_NOT_CONFIGURED_WIDGET);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * A new PendingIntent is requested on each call; nothing is cached here.
	 */
	private PendingIntent getStationConfigureOperation() {
		Intent launchIntent = new Intent(getApplicationContext(), SplashScreen.class);
		return PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 0);
	}
	
	private void locationRetrieveFailedNotification() {
		Intent intent;
			
		RemoteViews weatherDataLayout = new RemoteViews(getPackageName(), R.layout.status_bar_notification_info_line_layout);
		weatherDataLayout.setTextViewText(R.id.sb_info_line,
				getResources().getString(R.string.location_retrieving_failed));
		if (isStatusBarNotificationEnabled) {
			updateNotification(
					R.drawable.wx_86,
					getString(R.string.location_retrieve_failed_text),
					weatherDataLayout);
		}

		if (isWeatherWidgetEnabled) {
			intent = new Intent(WxAppUtilStatics.ACTION_UPDATE_WIDGET_FAILED_RETRIEVE_LOCATION);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Fills the temperature layout with placeholder content: the wx_86 icon, the no-temperature
	 * text, the alert row GONE and an empty description. Widgets receive the location name in the
	 * broadcast.
	 */
	private void noWeatherDataNotification(String homeLocationName) {
		Intent intent;
		
		final String noTempText = getString(R.string.no_temp_data);
		
		if (isStatusBarNotificationEnabled) {
			RemoteViews weatherDataLayout = new RemoteViews(getPackageName(), R.layout.status_bar_temperature_layout);
			weatherDataLayout.setTextViewText(R.id.sb_location, homeLocationName);
			weatherDataLayout.setImageViewResource(R.id.sb_weather_icon, R.drawable.wx_86);
			weatherDataLayout.setTextViewText(R.id.sb_current_temp, noTempText);
			weatherDataLayout.setViewVisibility(R.id.sb_weather_alert_holder, View.GONE);
			weatherDataLayout.setTextViewText(R.id.sb_current_conditions_desc, "");
			
			updateNotification(R.drawable.wx_86,
					homeLocationName, weatherDataLayout);
		}

		if (isWeatherWidgetEnabled) {
			intent = new Intent(WxAppUtilStatics.ACTION_UPDATE_WIDGET_NO_WEATHER_DATA);
			intent.putExtra(WxAppUtilStatics.EXTRA_HOME_LOCATION_NAME, homeLocationName);
			sendBroadcast(intent);
		}
	}
	
	private void updateWithWeatherData(
			WeatherInfo weatherInfo, TemperatureUnit temperatureUnits, Location homeLocation) {

		Intent intent;
		
		final List<WeatherAlert> alertsWithNotificationRequired = weatherInfo.
				getWeatherAlertsWithNotificationRequired();

		final CurrentConditions currentConditions = weatherInfo.getCurrentConditions();
		
		// These defaults stay when current conditions are missing: temperature 0, an empty degree
		// text and an empty description.
		int tempIntValue = 0;
		String currentConditionsDegree = "";
		String currentConditionsDesc = "";
		int sbIconResId;
		
		if (currentConditions != null) {
			// Only F and C are handled; any other unit leaves the temperature at 0 and the degree
			// text empty.
			switch (temperatureUnits) {
			case F:
				tempIntValue = currentConditions.getTempF();
				currentConditionsDegree = tempIntValue
						+ getResources().getString(R.string.degree_f_sign);
				break;
			case C:
				tempIntValue = currentConditions.getTempC();
				currentConditionsDegree = tempIntValue
						+ getResources().getString(R.string.degree_c_sign);
				break;
			}
		
			currentConditionsDesc = currentConditions.getWeather();
			// fall back to the sky description when the weather text is empty
			if ("".equals(currentConditionsDesc)) {
				currentConditionsDesc = currentConditions.getSky();
			}
			// Icon codes map to drawables named "wx_" plus the code.
			sbIconResId = getWeatherIcon(currentConditions.getIconCode());
		} else {
			sbIconResId = R.drawable.wx_86;
		}
	
		if (isStatusBarNotificationEnabled) {
			RemoteViews weatherDataLayout = new RemoteViews(getPackageName(), R.layout.status_bar_temperature_layout);
			weatherDataLayout.setTextViewText(R.id.sb_location, homeLocation.toString());
			weatherDataLayout.setTextViewText(R.id.sb_current_conditions_desc, currentConditionsDesc);
			weatherDataLayout.setImageViewResource(R.id.sb_weather_icon, sbIconResId);
			weatherDataLayout.setTextViewText(R.id.sb_current_temp, currentConditionsDegree);
	
			if (!alertsWithNotificationRequired.isEmpty()) {
				WeatherAlert topAlert = alertsWithNotificationRequired.get(0);
				weatherDataLayout.setImageViewResource(R.id.sb_weather_alert_icon, getAlertIcon(topAlert.getType()));
				weatherDataLayout.setViewVisibility(R.id.sb_weather_alert_holder, View.VISIBLE);
				weatherDataLayout.setTextViewText(R.id.sb_current_alerts_desc, topAlert.getHeadline());
			} else {
				// INVISIBLE keeps the alert row's space in the layout, unlike the GONE used in the
				// no-data layout.
				weatherDataLayout.setViewVisibility(R.id.sb_weather_alert_holder, View.INVISIBLE);
			}

			// Passes tempIntValue, which is 0 when conditions are missing; updateNotification then
			// ignores it because currentConditions is null.
			updateNotification(homeLocation.toString(), weatherDataLayout, currentConditions, tempIntValue, alertsWithNotificationRequired);
		}

		if (isWeatherWidgetEnabled) {
			logWeatherInfoContents(weatherInfo);
			intent = new Intent(WxAppUtilStatics.ACTION_UPDATE_WIDGET_WITH_DATA);
			intent.putExtra(WxAppUtilStatics.EXTRA_WEATHER_INFO, weatherInfo);
			intent.putExtra(WxAppUtilStatics.EXTRA_HOME_LOCATION, homeLocation.toString());
			intent.putExtra(WxAppUtilStatics.EXTRA_TEMP_UNIT, temperatureUnits.getValueResId());
			sendBroadcast(intent);
		}
		
		// The time is recorded whether or not anything was shown, so later offline intents still
		// go on to fetch data instead of showing the no-data state.
		setWeatherInfoUpdateTime(WxAppServiceUtils.getCurrentTimeMs());
	}

	/**
	 * Debug-only dump of what is sent to the widgets; it logs counts rather than the full lists.
	 */
	private void logWeatherInfoContents(WeatherInfo weatherInfo) {
		if (WxAppConfigInfo.DEBUG) {
			if (weatherInfo == null) {
				Log.d(TAG, "logWeatherInfoContents: no weather data");
			} else {
				Log.d(TAG, "logWeatherInfoContents: timeReceived = "
						+ weatherInfo.getTimeReceived());
				Log.d(TAG, "logWeatherInfoContents: CurrentConditions = "
						+ weatherInfo.getCurrentConditions());
	
				final List<HourlyForecast> hourlyForecasts = weatherInfo
						.getHourlyForecasts();
				Log.d(TAG, "logWeatherInfoContents: hourlyForecasts = "
						+ (hourlyForecasts == null ? "null"
								: hourlyForecasts.size() + " hours"));
	
				final SortedMap<Integer, DailyForecast> dailyForecasts = weatherInfo
						.getDailyForecasts();
				Log.d(TAG, "logWeatherInfoContents: dailyForecasts = "
						+ (dailyForecasts == null ? "null" : dailyForecasts.size() + " days"));
	
				final List<WeatherAlert> weatherAlerts = weatherInfo
						.getWeatherAlertsWithNotificationRequired();
				Log.d(TAG, "logWeatherInfoContents: weatherAlerts = "
						+ (weatherAlerts == null ? "null" : weatherAlerts.size() + " alerts"));
			}
		}
	}
	
	private int getWeatherIcon(String iconCode) {
		return WxAppResourceUtils.getImageResourceId(
				"wx_" + iconCode, this);
	}
	
	/**
	 * Picks a status bar drawable named after the temperature, clamped to the range -130 to 130.
	 * For example, -5 gives "ic_stat_notify_degree_n5", 72 gives "ic_stat_notify_degree_72", and
	 * -200 uses the n130 drawable directly. The system download icon is passed to the lookup as
	 * the alternative id.
	 */
	private int getSbDegreeIconRes(final int currentTempInteger) {
		int sbIconId;
		
		StringBuilder resName = new StringBuilder(NOTIFICATION_ICON_PREFIX);
		if (currentTempInteger < -130) {
			sbIconId = R.drawable.ic_stat_notify_degree_n130;
		} else if (currentTempInteger > 130) {
			sbIconId = R.drawable.ic_stat_notify_degree_130;
		} else {
			if (currentTempInteger < 0) {
				resName.append(NEGATIVE_SIGN);
			}
			resName.append(Math.abs(currentTempInteger));
			sbIconId = WxAppResourceUtils.getDrawableId(resName.toString(), android.R.drawable.stat_sys_download);
		}
		return sbIconId;
	}
	
	/**
	 * The alert icon is chosen by the alert type's severity string appended to the alert image
	 * prefix.
	 */
	private int getAlertIcon(AlertType alertType) {
		return WxAppResourceUtils.getImageResourceId(WxAppUtilStatics.ALERT_SB_IMAGE_PREFIX + alertType.strSeverity, this);
	}
	
	/**
	 * Returns the LED colour resource for each known alert type; other types give 0, which unpacks
	 * to no lights.
	 */
	private int getAlertColor(AlertType alertType) {
		int alertColor;
		switch (alertType) {
		case STATEMENT:
			alertColor = getResources().getColor(R.color.alert_led_color_statement);
			break;
		case ADVISORY:
			alertColor = getResources().getColor(R.color.alert_led_color_advisory);
			break;
		case WATCH:
			alertColor = getResources().getColor(R.color.alert_led_color_watch);
			break;
		case WARNING:
			alertColor = getResources().getColor(R.color.alert_led_color_warning);
			break;
		default:
			alertColor = 0;
			break;
		}
		return alertColor;
	}
	
	/**
	 * Loads the stored time on first use, under the instance lock shared with the setter. A stored
	 * value of the wrong type raises ClassCastException; the preference is then removed and 0
	 * (undefined) is used.
	 */
	private long getWeatherInfoUpdateTime() {
		synchronized (this) {
			if (!isWeatherInfoUpdateTimeInitialized) {
				final Context appContext = this.getApplicationContext();
				final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
				final String key = this.getString(R.string.weather_info_update_time_key);
				
				try {
					weatherInfoUpdateTime = defaultPreferences.getLong(key, 0);
				} catch (ClassCastException cce) {
					Log.e(TAG, "Unable to get the weather info update time.", cce);
					weatherApp.clearPreference(defaultPreferences, key);
					weatherInfoUpdateTime = 0;
				}

				isWeatherInfoUpdateTimeInitialized = true;
			}
			
			return weatherInfoUpdateTime;
		}
	}
	
	/**
	 * True when no update time is known, which onHandleIntent combines with missing network to
	 * show the no-data state.
	 */
	private boolean isWeatherInfoUpdateTimeUndefined() {
		return (getWeatherInfoUpdateTime() == 0);
	}

	/**
	 * Updates the field and the preference together. A value of 0 removes the key, so a later load
	 * also reads 0, which still means undefined.
	 */
	private void setWeatherInfoUpdateTime(final long newUpdateTime) {
		synchronized (this) {
			weatherInfoUpdateTime = newUpdateTime;
			isWeatherInfoUpdateTimeInitialized = true;

			final Context appContext = this.getApplicationContext();
			final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			final String key = this.getString(R.string.weather_info_update_time_key);

			if ( newUpdateTime == 0 ) {
				weatherApp.clearPreference(defaultPreferences, key);
			} else {
				defaultPreferences.edit().putLong(key, newUpdateTime).commit();
			}
		}
	}
}
