/*
 * Immutable sponsor image settings. getPollingInterval converts the stored minutes to milliseconds
 * on each call, while the display time is returned as stored.
 */
package com.belronor.android.framework.settings;

/**
 * The sponsor image (sponsorImage@displayTime@pollingInterval, the text is the image URL). The
 * display time is in seconds, the polling interval in minutes.
 */
public class SponsorImageConfig {

    private final int displayTime;
    private final int pollingInterval;
    private final String url;

    public SponsorImageConfig(int displayTime, int pollingInterval, String url) {
        this.displayTime = displayTime;
        this.pollingInterval = pollingInterval;
        this.url = url;
    }

    /**
     * Seconds.
     */
    public int getDisplayTime() {
        return displayTime;
    }

    /**
     * Milliseconds (the config gives minutes): how long a downloaded image stays valid.
     */
    public long getPollingInterval() {
        // 60L makes the product a long. Example: 15 minutes gives 15 × 60 × 1000 = 900,000 ms.
        return pollingInterval * 60L * 1000L;
    }

    public String getUrl() {
        return url;
    }
}
