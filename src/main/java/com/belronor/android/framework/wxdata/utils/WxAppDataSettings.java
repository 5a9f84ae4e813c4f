/*
 * Adds the weather app's own settings to the map settings it extends, so one object hands the data
 * layer both: service addresses and ids, the settings objects for UGC, authentication, videos,
 * polls and tabs, and the advertising ids.
 */
package com.belronor.android.framework.wxdata.utils;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.settings.UGCSettings;

/**
 * The weather app's settings the data layer reads.
 */
public interface WxAppDataSettings extends MapDataSettings {

    /**
     * The skin's default locations; null when there are none.
     */
    String[] getDefaultLocationsZipCodes();

    /**
     * ServicesURL of the config, with "/200904-01/" appended.
     */
    String getServicesUrl();

    String getServiceId();

    SponsorImageConfig getSponsorImageConfig();

    String getOverrideConfigUrl();

    /**
     * Null when the config has no UGCSettings.
     */
    UGCSettings getUGCSettings();

    AuthenticationSettings getAuthSettings();

    MRSSVideoSettings getMrssVideo();

    PollsSettings getPollsSettings();

    Tabs getTabs();

    boolean isUseShortPhrase();

    String getClientAdvertisingID();

    String getWSIAdvertisingID();
}
