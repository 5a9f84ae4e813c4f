/*
 * Holds two frame limits, both 0 until set. getFrameLimit picks the WIFI limit only for
 * NetworkConnectionType.WIFI, so a null type, like any other, gets the mobile limit.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.wxdata.ws.NetworkConnectionType;

/**
 * The most frames a loop may have per connection type (LoopingRestrictions/WIFI and /CELL; CELL
 * is the mobile limit).
 */
public class LoopingRestrictions {

    private int wifi;
    private int mobile;

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public void setMobile(int mobile) {
        this.mobile = mobile;
    }

    /**
     * The WIFI limit on WiFi; the CELL limit on a mobile or unknown connection.
     */
    public int getFrameLimit(NetworkConnectionType connectionType) {
        return connectionType == NetworkConnectionType.WIFI ? wifi : mobile;
    }
}
