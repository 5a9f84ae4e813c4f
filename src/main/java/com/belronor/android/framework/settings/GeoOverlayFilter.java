package com.belronor.android.framework.settings;

import java.util.Date;

/**
 * The ExcludeOptions of a geo overlay: items are shown only within the date window (since and
 * upto, in the current year) and above the height. Null dates leave that side open.
 */
public class GeoOverlayFilter {

    private Date since;
    private Date upto;
    private int height;

    public void setSince(Date since) {
        this.since = since;
    }

    public void setUpto(Date upto) {
        this.upto = upto;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
