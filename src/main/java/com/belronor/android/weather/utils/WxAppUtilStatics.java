/*
 * Holds app-wide constants layered on the inherited UtilStatics: intent action strings and extra
 * keys, reason codes, analytics event names, resource-name prefixes, durations and forecast size
 * limits. It declares no methods. NO_DATA is the only field not declared final, so any code can
 * reassign it at runtime.
 */
package com.belronor.android.weather.utils;

import com.belronor.android.framework.wxdata.utils.WxAppDataStatics;
import com.belronor.android.weather.R;

import java.util.TimeZone;

public class WxAppUtilStatics extends UtilStatics {

    /**
     * Zero is the sentinel for a time value that has not been set.
     */
    public static final long TIME_IS_UNDEFINED = 0;

    /**
     * Same value as TIME_TO_SHOW_SPLASH_SCREEN, but declared separately, so changing one leaves
     * the other as it is.
     */
    public static final int MIN_DELAY_BEFORE_START = 2000;

    /**
     * Menu group ids; the two must stay distinct so items in each group can be told apart.
     */
    public static final int MENU_GROUP_MODES = 1;
    public static final int MENU_GROUP_OTHER = 2;

    public static final String EXTRA_WIDGET_EDIT = "edit";
    public static final String EXTRA_RETURN_RESULT = "return_result";

    /**
     * Intent action names; each value must stay unique, since Android matches actions by exact
     * string equality.
     */
    public static final String ACTION_CONTINUE_SCHEDULE =
            "com.knbc.android.weather.CONTINUE_SCHEDULE";
    public static final String ACTION_CANCEL_WIDGET_UPDATES =
            "com.knbc.android.weather.CANCEL_WIDGET_UPDATES";
    public static final String ACTION_SHOW_SPLASH =
            "com.knbc.android.weather.SHOW_SPLASH";
    public static final String ACTION_RENEW_GPS =
            "com.knbc.android.weather.RENEW_GPS";
    public static final String ACTION_SB_ENABLED =
            "com.knbc.android.weather.SB_ENABLED";
    public static final String ACTION_SB_DISABLED =
            "com.knbc.android.weather.SB_DISABLED";
    public static final String ACTION_NOTIFICATION_ACKNOWLEDGE_ALERT =
            "com.knbc.android.weather.ACKNOWLEDGE_ALERT";
    public static final String ACTION_STATION_CONFIGURED =
            "com.knbc.android.weather.STATION_CONFIGURED";
    public static final String ACTION_STATION_NOT_CONFIGURED =
            "com.knbc.android.weather.STATION_NOT_CONFIGURED";
    public static final String ACTION_HOME_LOCATION_CHANGED =
            "com.knbc.android.weather.HOME_LOCATION_CHANGED";
    public static final String ACTION_GPS_STARTED =
            "com.knbc.android.weather.GPS_STARTED";
    public static final String ACTION_GPS_UPDATED =
            "com.knbc.android.weather.GPS_UPDATED";
    public static final String ACTION_GPS_FAILED =
            "com.knbc.android.weather.GPS_FAILED";
    public static final String ACTION_GPS_FEATURE_ACTIVATED =
            "com.knbc.android.weather.GPS_FEATURE_ACTIVATED";
    public static final String ACTION_GPS_FEATURE_DEACTIVATED =
            "com.knbc.android.weather.GPS_FEATURE_DEACTIVATED";
    public static final String ACTION_OPEN_ALERT_NOTIFICATION =
            "com.knbc.android.weather.OPEN_ALERT_NOTIFICATION";
    public static final String ACTION_LAUNCH_INIT_SCREEN =
            "com.knbc.android.weather.LAUNCH_INIT_SCREEN";
    public static final String ACTION_LAUNCH_INIT_SCREEN_FOR_RESULT =
            "com.knbc.android.weather.LAUNCH_INIT_SCREEN_FOR_RESULT";
    public static final String ACTION_RESET_STATION =
            "com.knbc.android.weather.RESET_STATION";

    /**
     * Location and widget-update actions, following the same prefix convention as the actions
     * above.
     */
    public static final String ACTION_LOCATION_DETERMINATION_TIMEOUT =
            "com.knbc.android.weather.LOCATION_DETERMINATION_TIMEOUT";
    public static final String ACTION_GPS_LOCATION_DETECTED =
            "com.knbc.android.weather.GPS_LOCATION_DETECTED";
    public static final String ACTION_LOCATION_DETERMINATION =
            "com.knbc.android.weather.LOCATION_DETERMINATION";
    public static final String ACTION_UPDATE_WEATHER_WIDGET =
            "com.knbc.android.weather.UPDATE_WEATHER_WIDGET";
    public static final String ACTION_UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED =
            "com.knbc.android.weather.UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED";
    public static final String ACTION_WAKE_UP_WIDGET =
            "com.knbc.android.weather.WAKE_UP_WIDGET";
    public static final String ACTION_WEATHER_WIDGET_ENABLED =
            "com.knbc.android.weather.WEATHER_WIDGET_ENABLED";
    public static final String ACTION_WEATHER_WIDGET_DISABLED =
            "com.knbc.android.weather.WEATHER_WIDGET_DISABLED";
    public static final String ACTION_WIDGET_PREFERENCES_CHANGED =
            "com.knbc.android.weather.WIDGET_PREFERENCES_CHANGED";
    public static final String ACTION_WEATHER_DATA_UPDATED =
            "com.knbc.android.weather.WEATHER_DATA_UPDATED";

    /**
     * The constant name and its string differ for UPDATE_WIDGET_NO_WEATHER_DATA, whose string ends
     * in UPDATE_WIDGET_NO_DATA, so refer to the constant rather than rebuilding the string from
     * its name.
     */
    public static final String ACTION_STATION_NOT_CONFIGURED_WIDGET = "com.knbc.android.weather.STATION_NOT_CONFIGURED_WIDGET";
    public static final String ACTION_UPDATE_WIDGET_WITH_DATA = "com.knbc.android.weather.UPDATE_WIDGET_WITH_DATA";
    public static final String ACTION_UPDATE_WIDGET_NO_WEATHER_DATA = "com.knbc.android.weather.UPDATE_WIDGET_NO_DATA";
    public static final String ACTION_UPDATE_WIDGET_FAILED_RETRIEVE_LOCATION = "com.knbc.android.weather.UPDATE_WIDGET_FAILED_RETRIEVE_LOCATION";
    public static final String ACTION_UPDATE_WIDGET_GPS_FAILED = "com.knbc.android.weather.UPDATE_WIDGET_GPS_FAILED";

    /**
     * Ends with an underscore, so unlike the full action names above it is only a prefix, not a
     * complete action.
     */
    public static final String ACTION_CONFIGURE_WIDGET_PREFIX =
            "com.knbc.android.weather.CONFIGURE_WIDGET_";

    /**
     * Extra keys for intent payloads; their values are independent of the constant names, e.g.
     * EXTRA_REASON is just reason.
     */
    public static final String EXTRA_TEMP_UNIT =
            "tempUnit_key";
    public static final String EXTRA_HOME_LOCATION =
            "homeLocation_key";
    public static final String EXTRA_HOME_LOCATION_NAME =
            "homeLocationName_key";
    public static final String EXTRA_WEATHER_INFO =
            "weatherInfo_key";
    public static final String EXTRA_REASON =
            "reason";
    /**
     * Reason codes carried under EXTRA_REASON; they run from 9 to 12, with 12 as the catch-all for
     * an unknown reason.
     */
    public static final int EXTRA_REASON_SB_OR_WIDGET_DISABLED =
            9;
    public static final int EXTRA_REASON_DISCONNECTED =
            10;
    public static final int EXTRA_REASON_STATION_NOT_CONFIGURED =
            11;
    public static final int EXTRA_REASON_UNKNOWN =
            12;

    /**
     * Event names containing spaces and mixed case; they are matched as written.
     */
    public static final String BAD_FORECAST_DATA_EVENT =
            "bad forecast data";
    public static final String LANDSCAPE_ORIENTATION_EVENT =
            "Landscape Orientation";

    /**
     * Text shown in place of a missing value; it is not final, so a reassignment anywhere changes
     * it for all readers.
     */
    public static String NO_DATA = "-";
    public static final String HINT_SUFFIX = "_hint";

    public static final String ALERT_VISIBLE_KEY =
            "com.knbc.android.weather.ALERT_VISIBLE";

    /**
     * Alias of the data layer's GMT zone, so both layers share the same TimeZone instance.
     */
    public static final TimeZone GMT = WxAppDataStatics.GMT;

    public static final String XML_MIME_TYPE = "text/xml";
    public static final String VIDEO_MIME_TYPE = "video/*";


    public static final String KEY_LAST_SUCCESSFUL_UPDATE_TIME =
            "last_successful_update_time";

    public static final String OVERLAY_NAME_PREFIX = "overlay_";

    /**
     * A full name is the prefix followed by a suffix, e.g. WEATHER_ICON_PREFIX plus 86 gives
     * wx_86, the drawable that NO_DATA_ICON_ID refers to.
     */
    public static final String ALERT_PAGE_IMAGE_PREFIX = "alert_page_";
    public static final String ALERT_BAR_IMAGE_PREFIX  = "alert_";
    public static final String ALERT_SB_IMAGE_PREFIX   = "ic_stat_notify_alert_";
    public static final String ALERT_MENU_IMAGE_PREFIX = "ic_menu_alert_";
    public static final String ALERT_CHOICE_IMAGE_PREFIX = "alert_choice_";

    public static final String WEATHER_ICON_PREFIX = "wx_";
    public static final String WEATHER_WIDGET_ICON_PREFIX = "weather_widget_wx_";

    public static final int NO_DATA_ICON_ID =
            R.drawable.wx_86;

    /**
     * Also serves as the minimum hourly forecast count below, so changing it changes both limits.
     */
    public static final int  HOURLY_FORECAST_MAX_HOURS_TO_SHOW =
            24;

    /**
     * Minimum daily forecast entries, 10, set beside the hourly minimum of 24.
     */
    public static final int MIN_DAILY_FORECASTS_NUM  = 10;
    public static final int MIN_HOURLY_FORECASTS_NUM =
            HOURLY_FORECAST_MAX_HOURS_TO_SHOW;

    /**
     * 2 * 60 * 1000 = 120,000 ms.
     */
    public static final long LOCATION_UPDATE_TIMEOUT = 2 * 60 * 1000; // 2 min

    public static final int TIME_TO_SHOW_SPLASH_SCREEN = 2000;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final long TIME_TO_CACHE_MOBILE_LOCATION = 30 * 60 * 1000; // 30 min

    public static final int  DEFAULT_ZOOM_LEVEL       = 7;

    public static final float MIN_LOCATION_UPDATES_DISTANCE = 1000; // 1 km

    public static final int RECOMMENDED_VIDEO_ENC_RATE = 320000;
    
    public static final int WEATHER_NOTIFICATION_ID =  16764091;
    public static final long NOTIFICATION_UPDATE_DWELL_TIME = 20000;

    /**
     * Uses a different action prefix from every other action in this class.
     */
    public static final String GET_WATCH_WARNING_DATA_ACTION =
            "wsi.intent.action.weather.GET_WATCH_WARNING_DATA";

    public static final String BUG_SENSE_KEY = "YOUR_BUGSENSE_API_KEY";
    /**
     * 150 * 1000 = 150,000 ms, well within int range.
     */
    public static final int SERVER_CONNECTION_CHECK_TIMEOUT = 150 * 1000; // 150 sec

    /**
     * Number of attempts, 3, for getting the override config.
     */
    public static final int OVERRIDE_CONFIG_GET_FAILED_ATTEMPTS = 3;

}
