/*
 * Holds the weather app's own configuration values on top of AppSettings as plain fields with
 * getters and setters. No setter checks or converts what it gets, so a value stays at the Java
 * default until something sets it. The analytics entries are the one collection: they are added
 * one at a time, removed by type, and read through the live set that getAnalyticsSettings returns.
 */
package com.belronor.android.weather.utils.settings;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.Tabs;
import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsSettings;
import com.belronor.android.framework.settings.helpers.AnalyticsType;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The weather app's values of the app config, as WxAppConfigParser fills them. Every value may
 * be null.
 */
public class WxAppSettings extends AppSettings {

    private AuthenticationSettings authSettings;
    private String clientAdvertisingID;
    private String wsiAdvertisingID;
    private MRSSVideoSettings mrssVideo;
    /**
     * In the configuration manager test, an override's MSG comes back as this message, and the app
     * shows it once as a toast; an override without MSG shows none.
     */
    private String overrideConfigUpdateMessage;
    private String overrideConfigUrl;
    private PollsSettings pollsSettings;
    /**
     * The configuration manager test expects an override's XMLService ServiceID to replace the
     * shipped value read through this.
     */
    private String serviceId;
    private String servicesUrl;
    private SponsorImageConfig sponsorImageConfig;
    private Tabs tabs;
    private UGCSettings ugcSettings;
    /**
     * Both flags start false, so a config that never sets them leaves both off.
     */
    private boolean displayAdvertising;
    private boolean useShortPhrase;
    /**
     * LinkedHashSet keeps the order in which entries were added and ignores an entry equal to one
     * it already holds. The set is final and created here, so it is never null. Callers of
     * getAnalyticsSettings get this same set, so any change they make to it shows up here.
     */
    private final Set<AnalyticsSettings> analyticsSettings = new LinkedHashSet<AnalyticsSettings>();

    public AuthenticationSettings getAuthSettings() {
        return authSettings;
    }

    public void setAuthSettings(AuthenticationSettings authSettings) {
        this.authSettings = authSettings;
    }

    public String getClientAdvertisingID() {
        return clientAdvertisingID;
    }

    public void setClientAdvertisingID(String clientAdvertisingID) {
        this.clientAdvertisingID = clientAdvertisingID;
    }

    public String getWsiAdvertisingID() {
        return wsiAdvertisingID;
    }

    public void setWsiAdvertisingID(String wsiAdvertisingID) {
        this.wsiAdvertisingID = wsiAdvertisingID;
    }

    public MRSSVideoSettings getMrssVideo() {
        return mrssVideo;
    }

    public void setMrssVideo(MRSSVideoSettings mrssVideo) {
        this.mrssVideo = mrssVideo;
    }

    public String getOverrideConfigUpdateMessage() {
        return overrideConfigUpdateMessage;
    }

    public void setOverrideConfigUpdateMessage(String overrideConfigUpdateMessage) {
        this.overrideConfigUpdateMessage = overrideConfigUpdateMessage;
    }

    public String getOverrideConfigUrl() {
        return overrideConfigUrl;
    }

    public void setOverrideConfigUrl(String overrideConfigUrl) {
        this.overrideConfigUrl = overrideConfigUrl;
    }

    public PollsSettings getPollsSettings() {
        return pollsSettings;
    }

    public void setPollsSettings(PollsSettings pollsSettings) {
        this.pollsSettings = pollsSettings;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServicesUrl() {
        return servicesUrl;
    }

    public void setServicesUrl(String servicesUrl) {
        this.servicesUrl = servicesUrl;
    }

    public SponsorImageConfig getSponsorImageConfig() {
        return sponsorImageConfig;
    }

    public void setSponsorImageConfig(SponsorImageConfig sponsorImageConfig) {
        this.sponsorImageConfig = sponsorImageConfig;
    }

    public Tabs getTabs() {
        return tabs;
    }

    public void setTabs(Tabs tabs) {
        this.tabs = tabs;
    }

    public UGCSettings getUgcSettings() {
        return ugcSettings;
    }

    public void setUgcSettings(UGCSettings ugcSettings) {
        this.ugcSettings = ugcSettings;
    }

    public boolean isDisplayAdvertising() {
        return displayAdvertising;
    }

    public void setDisplayAdvertising(boolean displayAdvertising) {
        this.displayAdvertising = displayAdvertising;
    }

    public boolean isUseShortPhrase() {
        return useShortPhrase;
    }

    public void setUseShortPhrase(boolean useShortPhrase) {
        this.useShortPhrase = useShortPhrase;
    }

    /**
     * The analytics services in the order the config lists them.
     */
    public Set<AnalyticsSettings> getAnalyticsSettings() {
        return analyticsSettings;
    }

    public void addAnalyticsSettings(AnalyticsSettings settings) {
        // Adding an entry equal to one already held leaves the set unchanged and keeps the first
        // entry's place in the order.
        analyticsSettings.add(settings);
    }

    /**
     * Drops every entry of the type.
     */
    public void clearAnalyticsSettings(AnalyticsType type) {
        // Removal goes through the iterator because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException. The enum types are compared by identity, so
        // passing null drops only the entries whose type is null.
        for (Iterator<AnalyticsSettings> it = analyticsSettings.iterator(); it.hasNext();) {
            if (it.next().getAnalyticsType() == type) {
                it.remove();
            }
        }
    }
}
