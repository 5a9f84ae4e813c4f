/*
 * Turns broadcast intents into RemoteViews updates for every placed instance of the concrete
 * widget subclass. onReceive stores the context in a field, and process reads the action, loads
 * all widget ids for the subclass, and dispatches to a loop that sets currentWidgetId before
 * calling a per-widget method. Those per-widget methods read context, appWidgetManager and
 * currentWidgetId from fields rather than parameters, so they work only while process is running.
 * Weather data fills a current-conditions area plus three forecast cells, hourly or daily
 * depending on each widget's stored preference; failure actions swap in a separate failure layout.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.SplashScreen;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.weatherwidget.config.WeatherWidgetForecastType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

/**
 * Subclasses supply only the layout; that layout must contain the view ids set here, including the
 * three numbered forecast cells.
 */
public abstract class WSIAbstractWeatherWidget extends AppWidgetProvider {

	/**
	 * Each prefix is joined with a cell index 0 to 2 and resolved by name, so the layout ids must
	 * follow the pattern weather_widget_temp_0, weather_widget_image_0 and so on.
	 */
	private final static String WEATHER_WIDGET_CELL_TEMP_PREFIX = "weather_widget_temp_";
	private final static String WEATHER_WIDGET_CELL_IMAGE_PREFIX = "weather_widget_image_";
	/**
	 * Both forecast preparers give up unless at least this many entries exist, and they fill
	 * exactly these cell indices.
	 */
	private final static int NUMBER_OF_FORECAST_CELLS = 3;
	/**
	 * Holds a value only during onReceive; it is nulled afterwards.
	 */
	protected Context context;
	/**
	 * Built lazily by getOnClickIntent on first use and then reused by this provider instance.
	 */
	private PendingIntent pendIntent;
	protected AppWidgetManager appWidgetManager;
	protected int[] appWidgetIds;
	/**
	 * Set by each AllWidgets loop just before its per-widget call.
	 */
	protected int currentWidgetId;
	/**
	 * Recreated on each weather update; each forecast cell applies its pattern to it before
	 * formatting.
	 */
	private SimpleDateFormat formatter;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context =  context;
		// Runs before the context is cleared because every helper reads the field; super.onReceive
		// afterwards passes the context explicitly to onDeleted, onDisabled and the other
		// callbacks.
		process(intent);
		this.context = null;
		super.onReceive(context, intent);
	}
	
	@Override
	public void onDisabled(Context context) {
		if (WxAppConfigInfo.DEBUG) Log.d(getClass().getSimpleName(), "onDisabled");
		// The disabled broadcast goes out only when the service's check reports no enabled
		// widgets.
		if (!WSIWeatherDataService.checkWidgetsEnabled(context)) {
			context.sendBroadcast(new Intent(WxAppUtilStatics.ACTION_WEATHER_WIDGET_DISABLED));
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (WxAppConfigInfo.DEBUG) Log.d(getClass().getSimpleName(), "onDeleted " + appWidgetIds);
		
		// Removes each deleted widget's forecast-type preference, whose key is the prefix string
		// followed by the widget id; commit writes synchronously.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int id : appWidgetIds) {
			prefs.remove(context.getString(R.string.weather_widget_forecast_pref_key_prefix) + id);
		}
		prefs.commit();
		
		super.onDeleted(context, appWidgetIds);
	}

	protected abstract int getWidgetLayoutResId();

	protected void process(Intent intent) {
		String action = intent.getAction();
		if (WxAppConfigInfo.DEBUG) Log.d(getClass().getSimpleName(), "process " + action);
		
		appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
		
		// With no placed widgets, no action is handled at all, including the update request below.
		if (appWidgetIds.length <= 0) {
			if (WxAppConfigInfo.DEBUG) Log.d(getClass().getSimpleName(), "no widgets to update");
			return;
		}

		if (WxAppConfigInfo.DEBUG) {
			Log.d(getClass().getSimpleName(), "available widgets");
			for (int widgetId : appWidgetIds) {
				Log.d(getClass().getSimpleName(), "widgetId = " + widgetId);
			}
		}
		
		if (WxAppUtilStatics.ACTION_UPDATE_WIDGET_WITH_DATA.equals(action)) {
			String homeLocation = intent.getStringExtra(WxAppUtilStatics.EXTRA_HOME_LOCATION);
			// The extra carries a string resource id, defaulting to Fahrenheit's; it is resolved
			// to its string and then mapped back to a TemperatureUnit.
			String tempUnitKey = context.getString(intent.getIntExtra(WxAppUtilStatics.EXTRA_TEMP_UNIT, TemperatureUnit.F.getValueResId()));
			TemperatureUnit unit = TemperatureUnit.getUnitFromStringByKey(context, tempUnitKey);
			WeatherInfo weatherInfo = intent.getParcelableExtra(WxAppUtilStatics.EXTRA_WEATHER_INFO);
			updateWithWeatherDataAllWidgets(weatherInfo, unit, homeLocation);
		} else if (WxAppUtilStatics.ACTION_UPDATE_WIDGET_FAILED_RETRIEVE_LOCATION.equals(action)) {
			locationRetrieveFailedNotificationAllWidgets();
		} else if (WxAppUtilStatics.ACTION_UPDATE_WIDGET_NO_WEATHER_DATA.equals(action)) {
			String homeLocationName = intent.getStringExtra(WxAppUtilStatics.EXTRA_HOME_LOCATION_NAME);
			noWeatherDataNotificationAllWidgets(homeLocationName);
        } else if (WxAppUtilStatics.ACTION_UPDATE_WIDGET_GPS_FAILED.equals(action)) {
        	gpsFailedNotificationAllWidgets();
        } else if (WxAppUtilStatics.ACTION_STATION_NOT_CONFIGURED_WIDGET.equals(action)) {
        	stationNotConfiguredNotificationAllWidgets();
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(getClass().getSimpleName(), "requesting imediate data update...");
			}
			// A system update request only starts the data service; no views are changed here.
			context.startService(new Intent(WxAppUtilStatics.ACTION_UPDATE_WEATHER_WIDGET)
					.setPackage(context.getPackageName()));
		}
		

	}

	protected PendingIntent getConfigurationIntent(final Context context, int widgetId) {
		Intent confIntent = new Intent(context, WeatherWidgetConfigurationActivity.class);
		
		// The action embeds the widget id so that PendingIntents for different widgets don't
		// compare as equal; with request code 0 and flags 0, the extras of a matching existing
		// PendingIntent would otherwise be reused.
		confIntent.setAction(WxAppUtilStatics.ACTION_CONFIGURE_WIDGET_PREFIX + widgetId);
		confIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		confIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		confIntent.putExtra(WxAppUtilStatics.EXTRA_WIDGET_EDIT, true);
		return PendingIntent.getActivity(context, 0, confIntent, 0);
	}
	
	protected int getWeatherIcon(String iconCode) {
		// The icon code is prefixed to form a drawable name, for example code "32" looks up
		// "wx_32".
		return WxAppResourceUtils.getImageResourceId("wx_" + iconCode, context);
	}
	
	protected PendingIntent getOnClickIntent() {
		// Uses the context field, so the first call must happen during onReceive.
		if (pendIntent == null) {
			pendIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashScreen.class), 0);
		}
		return pendIntent;
	}
	
	/**
	 * Tapping the widget body opens the given intent, while the configure view opens the
	 * per-widget configuration screen.
	 */
	protected void updateWidget(RemoteViews views, PendingIntent intent, int widgetId) {
		views.setOnClickPendingIntent(R.id.weather_widget_holder, intent);
		if (WxAppConfigInfo.DEBUG) {
			Log.d(getClass().getSimpleName(), "updateWidget :: widgetId = " + widgetId + "; this = " + this);
		}
		views.setOnClickPendingIntent(R.id.weather_widget_configure, getConfigurationIntent(context, widgetId));
		appWidgetManager.updateAppWidget(widgetId, views);
	}
	
	protected void updateWidget(RemoteViews views, int widgetId) {
		updateWidget(views, getOnClickIntent(), widgetId);
	}
	protected void updateWidgetOnFailure(int widgetId, String message) {
		// Replaces the normal widget layout entirely with a single message line.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_failure_layout);
		views.setTextViewText(R.id.widget_failure_info_line, message);
		updateWidget(views, getOnClickIntent(), widgetId);
	}

	protected void gpsFailedNotification() {
		updateWidgetOnFailure(currentWidgetId, context.getResources().getString(R.string.gps_location_retrieving_failed));
	}

	protected void stationNotConfiguredNotification() {
		updateWidgetOnFailure(currentWidgetId, context.getResources().getString(R.string.station_not_configured_message) );
	}

	/**
	 * Fills the current-conditions area and all three cells with the no-data text and the wx_86
	 * icon, keeping the normal layout and the location name.
	 */
	protected void noWeatherDataNotification(String homeLocationName) {
		String noTempText = context.getString(R.string.no_temp_data);
		RemoteViews widgetViews = new RemoteViews(context.getPackageName(), getWidgetLayoutResId());
		widgetViews.setTextViewText(R.id.weather_widget_location, homeLocationName);
		widgetViews.setTextViewText(R.id.weather_widget_temp_0, noTempText);
		widgetViews.setImageViewResource(R.id.weather_widget_image_0, R.drawable.wx_86);
		widgetViews.setTextViewText(R.id.weather_widget_temp_1, noTempText);
		widgetViews.setImageViewResource(R.id.weather_widget_image_1, R.drawable.wx_86);
		widgetViews.setTextViewText(R.id.weather_widget_temp_2, noTempText);
		widgetViews.setImageViewResource(R.id.weather_widget_image_2, R.drawable.wx_86);
		widgetViews.setImageViewResource(R.id.weather_widget_image, R.drawable.wx_86);
		widgetViews.setTextViewText(R.id.weather_widget_temp, noTempText);
		updateWidget(widgetViews, currentWidgetId);
	}

	protected void locationRetrieveFailedNotification() {
		updateWidgetOnFailure(currentWidgetId, context.getResources().getString(R.string.location_retrieving_failed));
	}

	protected void updateWithWeatherData(WeatherInfo weatherInfo, TemperatureUnit unit, String homeLocation) {
		int currentIconRes;
		int currentTemp;
		// Stays empty when there are no current conditions. In that case the temp view is cleared
		// and the wx_86 icon is shown.
		String tempString = "";
		CurrentConditions conditions = weatherInfo.getCurrentConditions();
		if (conditions != null) {
			// There is no default branch, so any unit other than F or C leaves the temperature
			// text empty while the icon is still set. For example, unit F with a tempF of 72 gives
			// "72" followed by the degree_f_sign string.
			switch (unit) {
				case F:
					currentTemp = conditions.getTempF();
					tempString = currentTemp + context.getResources().getString(R.string.degree_f_sign);
					break;
				case C:
					currentTemp = conditions.getTempC();
					tempString = currentTemp + context.getResources().getString(R.string.degree_c_sign);
					break;
			}
			currentIconRes = getWeatherIcon(conditions.getIconCode());
		} else {
			currentIconRes = R.drawable.wx_86;
		}

		RemoteViews widgetViews = new RemoteViews(context.getPackageName(), getWidgetLayoutResId());
		widgetViews.setTextViewText(R.id.weather_widget_location, homeLocation);
		widgetViews.setImageViewResource(R.id.weather_widget_image, currentIconRes);
		widgetViews.setTextViewText(R.id.weather_widget_temp, tempString);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each widget stores its own forecast type; when none is stored, HOURLY's value is used.
		String storedType = prefs.getString(context.getString(R.string.weather_widget_forecast_pref_key_prefix) + currentWidgetId,
				context.getString(WeatherWidgetForecastType.HOURLY.getValueResId()));
		
		formatter = new SimpleDateFormat();
		// The GMT zone makes the formatter print the stored date fields without shifting them by
		// the device's zone.
		formatter.setTimeZone(WxAppUtilStatics.GMT);
		// Unmatched types and null forecast collections leave the cells as the layout defines
		// them.
		switch (WeatherWidgetForecastType.getTypeByValue(context, storedType)) {
			case HOURLY:
				List<HourlyForecast> hourlyForecasts = weatherInfo.getHourlyForecasts();
				if (hourlyForecasts != null) {
					prepareHourlyViewForecast(hourlyForecasts, widgetViews);
				}
				break;
			case DAILY:
				SortedMap<Integer, DailyForecast> dailyForecasts = weatherInfo.getDailyForecasts();
				if (dailyForecasts != null) {
					prepareDailyViewForecast(dailyForecasts, widgetViews);
				}
				break;
		}
		updateWidget(widgetViews, currentWidgetId);
	}

	/**
	 * Cells 0 to 2 take map keys 1 to 3, so key 0 is never shown. The size check counts every
	 * entry, so a map holding keys 0, 1 and 2 passes it, but key 3 is missing and cell 2 is
	 * skipped.
	 */
	private void prepareDailyViewForecast(SortedMap<Integer, DailyForecast> dailyForecasts, RemoteViews widgetViews) {
		if (dailyForecasts.size() < NUMBER_OF_FORECAST_CELLS) {
			if (WxAppConfigInfo.DEBUG) {
				Log.e(getClass().getSimpleName(), "no daily forecast available");
			}
			return;
		}
		
		for (int i = 0; i < NUMBER_OF_FORECAST_CELLS; i++) {
			DailyForecast dailyForecast = dailyForecasts.get(i + 1);

			// A missing day skips only its own cell, which keeps the layout's content.
			if (dailyForecast == null) {
				if (WxAppConfigInfo.DEBUG) {
					Log.e(getClass().getSimpleName(), "daily forecast [" + (i + 1) + " is null");
				}
				continue;
			}
			formatter.applyPattern(context.getString(R.string.widget_time_daily_pattern));
			prepareViewForecastCell(dailyForecast.getIconCode(), dailyForecast.getValidDateLocal(), i, widgetViews);
		}		
		
	}

	/**
	 * Cells 0 to 2 take list entries 0 to 2 in list order; fewer than three entries leaves every
	 * cell untouched.
	 */
	private void prepareHourlyViewForecast(List<HourlyForecast> hourlyForecasts, RemoteViews widgetViews) {
		if (hourlyForecasts.size() < NUMBER_OF_FORECAST_CELLS) {
			if (WxAppConfigInfo.DEBUG) {
				Log.e(getClass().getSimpleName(), "no hourly forecast available");
			}
			return;
		}
		for (int i = 0; i < NUMBER_OF_FORECAST_CELLS; i++) {
			HourlyForecast hourlyForecast = hourlyForecasts.get(i);

			if (hourlyForecast == null) {
				if (WxAppConfigInfo.DEBUG) {
					Log.e(getClass().getSimpleName(), "hourly forecast [" + i + " is null");
				}
				continue;
			}
			// DateTimeHelper.chooseFormat picks one of the two hourly pattern resources, and that
			// pattern is applied before each cell is formatted.
			formatter.applyPattern(DateTimeHelper.chooseFormat(R.string.widget_time_hourly_pattern, R.string.widget_time_hourly_pattern_h24, context));
			prepareViewForecastCell(hourlyForecast.getIconCode(), hourlyForecast.getValidDateLocal(), i, widgetViews);
		}		
		
	}

	private void prepareViewForecastCell(String iconCode, Date validDateLocal,
			int i, RemoteViews widgetViews) {
		// The view ids are looked up by name from the cell index; getIdentifier returns 0 when no
		// such id exists.
		int tempViewId = context.getResources().getIdentifier(WEATHER_WIDGET_CELL_TEMP_PREFIX + i, "id", 
				context.getPackageName());
		int imageViewId = context.getResources().getIdentifier(WEATHER_WIDGET_CELL_IMAGE_PREFIX + i, "id", 
				context.getPackageName());
		if (tempViewId == 0 || imageViewId == 0) {
			// This is logged even when DEBUG is off, and that cell is left unchanged.
			Log.e(getClass().getSimpleName(), "prepareViewForecastCell :: no such view");
			return;
		}
		int iconId = getWeatherIcon(iconCode);
		// The temp view of a forecast cell shows the upper-cased date or time label rather than a
		// temperature.
		widgetViews.setTextViewText(tempViewId, formatter.format(validDateLocal).toUpperCase());
		widgetViews.setImageViewResource(imageViewId, iconId);
	}

	
	private void gpsFailedNotificationAllWidgets() {
		// currentWidgetId must be set before each call, because the notification methods read it
		// instead of taking an id.
		for (int widgetId : appWidgetIds) {
			currentWidgetId = widgetId;
			gpsFailedNotification();
		}
	}

	private void stationNotConfiguredNotificationAllWidgets() {
		for (int widgetId : appWidgetIds) {
			currentWidgetId = widgetId;
			stationNotConfiguredNotification();
		}
	}

	private void noWeatherDataNotificationAllWidgets(String homeLocationName) {
		for (int widgetId : appWidgetIds) {
			currentWidgetId = widgetId;
			noWeatherDataNotification(homeLocationName);
		}
	}

	private void locationRetrieveFailedNotificationAllWidgets() {
		for (int widgetId : appWidgetIds) {
			currentWidgetId = widgetId;
			locationRetrieveFailedNotification();
		}
	}

	private void updateWithWeatherDataAllWidgets(WeatherInfo weatherInfo, TemperatureUnit unit, String homeLocation) {
		// Every widget gets the same weather data and unit, but each one applies its own
		// forecast-type preference through currentWidgetId.
		for (int widgetId : appWidgetIds) {
			currentWidgetId = widgetId;
			updateWithWeatherData(weatherInfo, unit, homeLocation);
		}
	}

}
