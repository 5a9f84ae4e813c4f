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

    public Date getSince() {
        return since;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    public Date getUpto() {
        return upto;
    }

    public void setUpto(Date upto) {
        this.upto = upto;
    }

    /**
     * Items at or below this height are excluded.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
