/*
 * Builds the app-wide services once in onCreate, in dependency order: the config manager, then the
 * settings accessor, the sign-in guard, the data layer, its home-location listener and the
 * analytics. Only after all of these exist is the init guardian marked initialized and a station
 * broadcast sent, which is limited to this package. The getters return those instances and are
 * null before onCreate finishes. The alert methods store WeatherAlert objects as JSON text in the
 * default shared preferences. Reading an entry that cannot be parsed drops it.
 */
package com.belronor.android.weather.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.ISecurityGuardian;
import com.belronor.android.framework.wxdata.controller.MockSecurityGuardian;
import com.belronor.android.framework.wxdata.controller.SecurityGuardian;
import com.belronor.android.framework.wxdata.controller.helpers.LocationChangeListener;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.locations.LocationSearchProvider;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.framework.wxdata.utils.IOUtils;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.CompositeAnalyticsProvider;
import com.belronor.android.weather.utils.WxAppDataLayerAccessor;
import com.belronor.android.weather.utils.WxAppInitializationGuardian;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;
import com.belronor.android.weather.weatherwidget.helpers.WeatherDataServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The weather application. At start it builds the settings (config and skin), the sign-in guard,
 * the data layer and the analytics, and it tells the components that wait for a station that the
 * station is configured. It also keeps the state of the status-bar alert, which the receivers and
 * the weather service read in processes of their own, in the preferences.
 */
public class WeatherApp extends MapApplication {

    private static final String TAG = WeatherApp.class.getSimpleName();

    /**
     * Preference keys for the two stored alerts. Each holds a WeatherAlert serialized as a JSON
     * array string.
     */
    private static final String PREF_KEY_LAST_ACTIVE_ALERT = "last_active_alert";
    private static final String PREF_KEY_ACKNOWLEDGED_ALERT = "acknowledged_alert";

    /**
     * The TV station the app serves: its name, its logo (a drawable id) and the key its default
     * locations are stored under.
     */
    public static class StationConfig {
        public final String name;
        public final int logo;
        /**
         * When this is null, onCreate broadcasts ACTION_STATION_NOT_CONFIGURED instead of
         * ACTION_STATION_CONFIGURED.
         */
        public final String station;

        public StationConfig(String name, int logo, String station) {
            this.name = name;
            this.logo = logo;
            this.station = station;
        }
    }

    private StationConfig stationConfig;
    private WxAppInitializationGuardian initGuardian;
    private WxAppConfigurationManager configManager;
    private ISecurityGuardian security;
    private LocationSearchProvider locationSearchProvider;
    private WxAppDataLayerAccessor dataLayerAccessor;
    private IAnalyticsProvider analyticsProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // IOUtils is initialized before any other service is built.
        IOUtils.init(this);

        // This build serves one fixed station, so there is no station list to choose from.
        stationConfig = new StationConfig(getString(R.string.station_name), R.drawable.station_logo,
                getString(R.string.station_key));
        // The guardian starts as not initialized and is flipped at the end of onCreate, once every
        // service below exists.
        initGuardian = new WxAppInitializationGuardian(false);

        // This must come before getSettingsAccessor, which delegates to configManager and would
        // fail on a null manager.
        configManager = new WxAppConfigurationManager(this);
        WxAppSettingsAccessor settingsAccessor = getSettingsAccessor();
        settingsAccessor.setWeatherServiceHelper(new WeatherDataServiceHelper(this));
        // The polls feature is on when the config offers the polls screen (16).
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                getString(R.string.polls_feature_enabled), settingsAccessor.getTabs().containsTab(16)).commit();

        // Sign-in is asked for only when the config holds sign-in settings.
        if (settingsAccessor.getAuthSettings() != null) {
            // With no sign-in settings, a MockSecurityGuardian keeps the ISecurityGuardian
            // interface usable without real sign-in.
            security = new SecurityGuardian(this);
        } else {
            security = new MockSecurityGuardian();
        }

        locationSearchProvider = new LocationSearchProvider();
        dataLayerAccessor = new WxAppDataLayerAccessor(this);
        // The scheduler of the status bar and the widgets follows the home location, from the
        // first resolution of the locations on.
        dataLayerAccessor.getLocationManager().registerCurrentLocationChangeListener(new LocationChangeListener() {
            @Override
            public void onHomeLocationChanged() {
                Intent homeChanged = new Intent(WxAppUtilStatics.ACTION_HOME_LOCATION_CHANGED);
                // setPackage limits delivery to this app's own receivers.
                homeChanged.setPackage(getPackageName());
                sendBroadcast(homeChanged);
            }

            @Override
            public void onCurrentLocationChanged(Location location) {
            }

            @Override
            public void onMobileLocationPreGet(boolean isMobileSelected) {
            }

            @Override
            public void onMobileLocationObtained(boolean isMobileSelected) {
            }

            @Override
            public void onMobileLocationFailedObtain(boolean isMobileSelected) {
            }
        });
        // The analytics are built from the config's analytics settings, so settingsAccessor must
        // already be loaded.
        analyticsProvider = new CompositeAnalyticsProvider(settingsAccessor.getAnalyticsSettings(), this);

        initGuardian.setInitialized();
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onCreate: initialized, station = " + stationConfig.station);

        // The broadcast is sent after setInitialized, so receivers reacting to it find the
        // services in place.
        Intent stationIntent = new Intent(stationConfig.station != null
                ? WxAppUtilStatics.ACTION_STATION_CONFIGURED
                : WxAppUtilStatics.ACTION_STATION_NOT_CONFIGURED);
        stationIntent.setPackage(getPackageName());
        sendBroadcast(stationIntent);
    }

    @Override
    public WxAppSettingsAccessor getSettingsAccessor() {
        return configManager.getSettingsAccessor();
    }

    public WxAppConfigurationManager getConfigManager() {
        return configManager;
    }

    public WxAppDataLayerAccessor getDataLayerAccessor() {
        return dataLayerAccessor;
    }

    public WxAppInitializationGuardian getInitGuardian() {
        return initGuardian;
    }

    public ISecurityGuardian getSecurity() {
        return security;
    }

    public StationConfig getStationConfig() {
        return stationConfig;
    }

    public LocationSearchProvider getLocationSearchProvider() {
        return locationSearchProvider;
    }

    public IAnalyticsProvider getAnalyticsProvider() {
        return analyticsProvider;
    }

    /**
     * The version shown in the map settings: the version name with the build number.
     */
    public String getExtendedAppVersion() {
        // With no package info the whole string is empty, not just the build number.
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return "";
        }
        // For example, version name 3.2 with version code 41 gives "3.2 (41)".
        return getAppVersion() + " (" + info.versionCode + ")";
    }

    /**
     * The version the crash reports carry.
     */
    public String getCrashReportAppVersion() {
        // This is the same string as the settings page shows.
        return getExtendedAppVersion();
    }

    public String getAppPackage() {
        return getPackageName();
    }

    /**
     * The top alert the status bar showed last; null when there was none.
     */
    public WeatherAlert getLastActiveAlert() {
        return readAlert(PREF_KEY_LAST_ACTIVE_ALERT);
    }

    /**
     * @param alert the top alert now shown; null when no alert is shown any more
     */
    public void setLastActiveAlert(WeatherAlert alert) {
        writeAlert(PREF_KEY_LAST_ACTIVE_ALERT, alert);
    }

    /**
     * The alert the user acknowledged; the status bar shows the temperature instead of it.
     */
    public WeatherAlert getAcknowledgedAlert() {
        return readAlert(PREF_KEY_ACKNOWLEDGED_ALERT);
    }

    public void setAlertAcknowledged(WeatherAlert alert) {
        writeAlert(PREF_KEY_ACKNOWLEDGED_ALERT, alert);
    }

    public void clearPreference(SharedPreferences preferences, String key) {
        // commit() removes the key synchronously.
        preferences.edit().remove(key).commit();
    }

    /**
     * Returns null for a missing key. A stored string that is not a readable JSON array is logged
     * and deleted, so the same failure does not repeat on the next read.
     */
    private WeatherAlert readAlert(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String serialized = prefs.getString(key, null);
        if (serialized == null) {
            return null;
        }
        try {
            return WeatherAlert.deserializeFromJSON(new JSONArray(serialized));
        } catch (JSONException e) {
            Log.e(TAG, "readAlert: dropping the unreadable alert stored under " + key, e);
            clearPreference(prefs, key);
            return null;
        }
    }

    /**
     * A null alert removes the key. If serialization throws, nothing is written, so whatever value
     * was stored before stays in place.
     */
    private void writeAlert(String key, WeatherAlert alert) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (alert == null) {
            clearPreference(prefs, key);
            return;
        }
        try {
            prefs.edit().putString(key, alert.serializeToJSON().toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "writeAlert: cannot store the alert under " + key, e);
        }
    }
}
