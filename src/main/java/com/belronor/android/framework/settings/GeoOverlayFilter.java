/*
 * Holds the limits that the setters give and runs the date test itself. The height test is left to
 * callers through getHeight.
 */
package com.belronor.android.framework.settings;

import java.util.Calendar;
import java.util.Date;

/**
 * The ExcludeOptions of a geo overlay: items are shown only within the date window (since and
 * upto, in the current year) and above the height. Null dates or height leave that side open.
 */
public class GeoOverlayFilter {

    private Date since;
    private Date upto;
    private Integer height;

    public void setSince(Date since) {
        this.since = since;
    }

    public void setUpto(Date upto) {
        this.upto = upto;
    }

    /**
     * Items at or below this height are excluded.
     */
    public Integer getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * True when today lies within the date window, both days included.
     */
    public boolean isInDateWindow() {
        // Only the day of the year counts, so the years in since and upto are ignored. Example:
        // with since on day 60 and upto on day 90, a today of day 75 gives true and day 91 gives
        // false.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return (since == null || today >= dayOfYear(since)) && (upto == null || today <= dayOfYear(upto));
    }

    private static int dayOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_YEAR);
    }
}
