/*
 * Mutable holder filled through its setters and read back by its getters. Each field stays null
 * until its setter runs, so readers must allow for a tab ad that has only some of its parts
 * configured.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.settings.helpers.AdvertisingType;

/**
 * The ad of a tab (Tabs/Tab/Ad): the provider, its id and its parameters (may be null).
 */
public class Advertising {

    private AdvertisingType type;
    private String id;
    private ConfigParameters adParams;

    public AdvertisingType getType() {
        return type;
    }

    public void setType(AdvertisingType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ConfigParameters getAdParams() {
        return adParams;
    }

    public void setAdParams(ConfigParameters adParams) {
        this.adParams = adParams;
    }
}
