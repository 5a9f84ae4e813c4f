/*
 * Serves the weather app's settings from two sources. Most getters delegate to the base class's
 * settings object cast to WxAppSettings, or to the skin settings, while user choices are read from
 * and written to SharedPreferences. Preference keys are resolved from string resources once, in
 * the constructor. The compass flag is cached in a field: it is loaded at construction, rewritten
 * by setCompassEnabled and refreshed when onPreferencesChanged sees its key. onPreferencesChanged
 * also forwards unit and alert-type changes to the data provider and, when one is set, the weather
 * service helper, and it broadcasts when status-bar weather is turned on or off.
 */
package com.belronor.android.weather.utils.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsSettings;
import com.belronor.android.framework.settings.helpers.WeatherAlertNotificationMode;
import com.belronor.android.framework.ui.settings.WxAppUISettings;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.weatherwidget.helpers.WeatherDataServiceHelper;

import java.util.Set;

public class WxAppSettingsAccessor extends MapSettingsAccessor implements WxAppUISettings, WxAppDataSettings {

    private final String weatherAlertNotificationTypeKey;
    private final String showStatusBarWeatherKey;
    private final String showCompassKey;
    private final String showPollsNotificationsKey;
    private final String isPollsFeatureEnabledKey;

    private boolean isCompassEnabled;

    private WeatherDataServiceHelper weatherServiceHelper;

	public WxAppSettingsAccessor(final WeatherApp weatherApp,
                                 final WxAppSkinSettings skinSettings,
                                 final WarningStyleSettings warningStyleSettings) throws NullPointerException {
        super(weatherApp, skinSettings, warningStyleSettings);

        weatherAlertNotificationTypeKey = weatherApp.getString(R.string.sb_notification_alerts_pref_key);
        showStatusBarWeatherKey = weatherApp.getString(R.string.show_weather_in_sb);
        showCompassKey = mapApp.getString(R.string.show_compass);
        showPollsNotificationsKey = mapApp.getString(R.string.show_poll_notification);
        isPollsFeatureEnabledKey = mapApp.getString(R.string.polls_feature_enabled);

        // This must come after showCompassKey is assigned, because it reads that key; if the
        // preference is absent, the compass starts disabled.
        updateCompassVisibilityState(PreferenceManager.getDefaultSharedPreferences(mapApp));
	}

    public Set<AnalyticsSettings> getAnalyticsSettings() {
        return getAppSettings().getAnalyticsSettings();
    }
	
	@Override
	public WxAppSkinSettings getSkinSettings() {
		return (WxAppSkinSettings) skinSettings;
	}

    public WeatherDataServiceHelper getWeatherServiceHelper() {
        return weatherServiceHelper;
    }

    public void setWeatherServiceHelper(WeatherDataServiceHelper weatherServiceHelper) {
        this.weatherServiceHelper = weatherServiceHelper;
    }

	public  String getOverrideConfigUpdateMessage(){
		return getAppSettings().getOverrideConfigUpdateMessage();
	}
	
	public int getPrefernceIntValue(final String key,final int defaultVaue) {		
		return getSharedPreferences().getInt(key, defaultVaue);
	}
	
	public void putPrefernceIntValue(final String key,final int value) {
		// commit() writes synchronously on the calling thread, and its success result is ignored.
		getSharedPreferences().edit().putInt(key, value).commit();
	}
	
	@Override
	public String[] getDefaultLocationsZipCodes(){
		return getSkinSettings().getDefaultLocationsZipCodes();
	}
	
	@Override
	public String getServicesUrl(){
		return getAppSettings().getServicesUrl();
	}

	@Override
	public String getServiceId(){
		return getAppSettings().getServiceId();
	}
	
	@Override
	public SponsorImageConfig getSponsorImageConfig(){
		return getAppSettings().getSponsorImageConfig();
	}
	
	@Override
	public String getOverrideConfigUrl(){
		return getAppSettings().getOverrideConfigUrl();
	}
	
	@Override
	public UGCSettings getUGCSettings(){
		return getAppSettings().getUgcSettings();
	}

    public boolean isDisplayAlertData() {
        return getTabs().containsTab(4);
    }

    @Override
    public AuthenticationSettings getAuthSettings() {
        return getAppSettings().getAuthSettings();
    }

    @Override
    public MRSSVideoSettings getMrssVideo() {
        return getAppSettings().getMrssVideo();
    }

    @Override
    public Tabs getTabs() {
        return getAppSettings().getTabs();
    }

    @Override
    public PollsSettings getPollsSettings() {
        return getAppSettings().getPollsSettings();
    }

    @Override
    public boolean shouldDisplayAdvertising() {
        return getAppSettings().isDisplayAdvertising();
    }

    @Override
    public String getClientAdvertisingID() {
        return getAppSettings().getClientAdvertisingID();
    }

    @Override
    public String getWSIAdvertisingID() {
        return getAppSettings().getWsiAdvertisingID();
    }

    @Override
	public boolean useNotificationSounds() {
		return  getPreferenceBooleanValue(getAppContext().getString(R.string.sb_notification_sound), 
                                          true);
	}

	@Override
	public boolean useNotificationVibro() {
		return  getPreferenceBooleanValue(getAppContext().getString(R.string.sb_notification_vibro), 
                                          true);
	}

	@Override
	public boolean useNotificationLedLights() {
		return  getPreferenceBooleanValue(getAppContext().getString(R.string.sb_notification_led_lights), 
                                          true);
	}
	
	@Override
	public boolean isUseShortPhrase() {
		return  getAppSettings().isUseShortPhrase();
	}

    @Override
    public WeatherAlertNotificationMode getWeatherAlertNotificationMode(){
        // This is null when no mode was ever stored; fromValue receives that null together with
        // the app.
        final String notificationMode = getSharedPreferences().getString(weatherAlertNotificationTypeKey , null);
        return WeatherAlertNotificationMode.fromValue(notificationMode, mapApp);
    }

    @Override
    public boolean isCompassEnabled() {
        return isCompassEnabled;
    }

    /**
     * Synchronized on this, like updateCompassVisibilityState, so a direct call and a
     * preference-driven refresh do not interleave their writes to isCompassEnabled. The value is
     * committed to the default preferences first and then cached.
     */
    @Override
    public synchronized void setCompassEnabled(boolean isEnabled) {
        final Context context = getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPreferences.edit().putBoolean(showCompassKey, isEnabled).commit();
        isCompassEnabled = isEnabled;
    }

    /**
     * Returns false without touching preferences when the polls feature is off. Otherwise the
     * first call seeds the preference from the configured polls notification default, and after
     * that only the stored value counts. For example, with config true and nothing stored, it
     * stores and returns true; after setShowPollsNotificationAlert(false) it returns false even
     * though the config still says true.
     */
    @Override
    public boolean showPollNotificationAlert() {
        boolean isAlertShown = false;
        if(isPollsFeatureEnabled()) {
            SharedPreferences prefs = getSharedPreferences();
            if(!prefs.contains(showPollsNotificationsKey)) {
                prefs.edit().putBoolean(showPollsNotificationsKey,
                        getAppSettings().getPollsSettings().isPollsNotificationEnabled()).commit();
            }
            isAlertShown = prefs.getBoolean(showPollsNotificationsKey, false);
        }
        return isAlertShown;
    }

    @Override
    public void setShowPollsNotificationAlert(boolean showPollsNotififcation) {
        getSharedPreferences().edit().putBoolean(showPollsNotificationsKey, showPollsNotififcation).commit();
    }

    /**
     * Both conditions must hold. The null check runs first, so missing polls config short-circuits
     * before the preference is read, and showPollNotificationAlert never reaches
     * getPollsSettings().isPollsNotificationEnabled() on a null object.
     */
    @Override
    public boolean isPollsFeatureEnabled() {
        return ((getAppSettings().getPollsSettings() != null) &&
                getPreferenceBooleanValue(isPollsFeatureEnabledKey, false));
    }

    /**
     * Casts the base class's settings object; any other settings type would throw
     * ClassCastException here and in every getter that delegates through it.
     */
    private WxAppSettings getAppSettings(){
        return (WxAppSettings)appSettings;
    }

    private WeatherApp getWeatherApp() {
        return (WeatherApp)mapApp;
    }

    /**
     * The base handler runs first, and this class then reacts only to a non-empty key with
     * non-null preferences. The branches are exclusive, so each key triggers at most one reaction.
     */
    @Override
	public void onPreferencesChanged(SharedPreferences sharedPreferences, String key) {
		super.onPreferencesChanged(sharedPreferences, key);

        if(key != null && !"".equals(key) && sharedPreferences != null) {
            if(key.equals(temperatureUnitKey) || key.equals(weatherAlertNotificationTypeKey)) {
                // The helper is optional and arrives through setWeatherServiceHelper, so it may
                // still be null here; the data provider is notified either way.
                if(weatherServiceHelper != null) {
                    weatherServiceHelper.onConfigChanged();
                }
                getWeatherApp().getDataLayerAccessor().getWeatherDataProvider().onUnitConfigChanged();
            }else if(key.equals(showStatusBarWeatherKey)){
                // A missing value counts as disabled, so the disabled action is broadcast.
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if(enabled)
                    getAppContext().sendBroadcast(new Intent(WxAppUtilStatics.ACTION_SB_ENABLED));
                else
                    getAppContext().sendBroadcast(new Intent(WxAppUtilStatics.ACTION_SB_DISABLED));
            }else if(key.equals(speedUnitKey)){
                // A speed unit change only refreshes the data provider; unlike the temperature
                // branch, the service helper is not told.
                getWeatherApp().getDataLayerAccessor().getWeatherDataProvider().onUnitConfigChanged();
            }else if(key.equals(showCompassKey)){
                updateCompassVisibilityState(sharedPreferences);
            }
        }
	}

    private synchronized void updateCompassVisibilityState(SharedPreferences sharedPreferences) {
        isCompassEnabled = sharedPreferences.getBoolean(showCompassKey, false);
    }
}
