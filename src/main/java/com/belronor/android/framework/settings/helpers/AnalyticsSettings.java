/*
 * Holds one analytics service together with the parameters configured for it; both references are
 * fixed at construction and are only read afterwards.
 */
package com.belronor.android.framework.settings.helpers;

import com.belronor.android.framework.settings.ConfigParameters;

/**
 * One Analytics element of the config: the service and its parameters. Equality is identity, so
 * two entries of the same type both stay in a set.
 */
public class AnalyticsSettings {

    /**
     * Taken as passed; the constructor accepts any value, including null.
     */
    private final AnalyticsType analyticsType;
    /**
     * The reference is stored as passed, with no copy made here.
     */
    private final ConfigParameters analyticsParameters;

    public AnalyticsSettings(AnalyticsType analyticsType, ConfigParameters analyticsParameters) {
        this.analyticsType = analyticsType;
        this.analyticsParameters = analyticsParameters;
    }

    public AnalyticsType getAnalyticsType() {
        return analyticsType;
    }

    public ConfigParameters getAnalyticsParameters() {
        return analyticsParameters;
    }
}
