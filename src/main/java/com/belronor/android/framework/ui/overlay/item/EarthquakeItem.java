/*
 * Map item for one earthquake. It draws a translucent filled ring, sized by the quake's magnitude,
 * over whatever the base item draws. It also builds the multi-line callout text from the
 * magnitude, depth and time. The paints are shared statics set up once for all items. Items can be
 * rebuilt from a Parcel through CREATOR and the private Parcel constructor.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.earthquakes.Earthquake;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Map overlay item for one earthquake: a ring whose size grows with the magnitude. Always offers a
 * callout.
 */
public class EarthquakeItem extends GeoObjectOverlayItem<Earthquake> {
    /**
     * Ring radius in pixels: 4 plus 3 per magnitude unit, so magnitude 5 gives 19.
     */
    private static final int MIN_RADIUS = 4;
    private static final int RADIUS_PER_MAGNITUDE = 3;
    private static final int FILL_COLOR = 0x80FF4000;
    private static final int OUTLINE_COLOR = 0xFFB00000;
    private static final float OUTLINE_WIDTH = 2f;

    /**
     * Shared by every item and configured once in the static block; after that they are only read
     * while drawing.
     */
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(OUTLINE_COLOR);
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH);
    }

    public EarthquakeItem(final Earthquake earthquake) {
        super(earthquake, null);
    }

    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        // The base drawing comes first, so the ring is drawn over it.
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        // Negative magnitudes count as 0, so a magnitude of -0.5 still gives the minimum radius of
        // 4 pixels.
        float radius = MIN_RADIUS + RADIUS_PER_MAGNITUDE * Math.max(0f, geoObject.getMagnitude());
        // The fill is drawn first and the outline second, so the outline stays visible on top of
        // the translucent fill.
        canvas.drawCircle(screenCenterX, screenCenterY, radius, fillPaint);
        canvas.drawCircle(screenCenterX, screenCenterY, radius, outlinePaint);
    }

    /**
     * Magnitude, depth in kilometres, then the date and time of the quake, one per line.
     */
    @Override
    public String getDescription(final Context c) {
        StringBuilder bld = new StringBuilder();
        bld.append(c.getString(R.string.geo_callout_earthquake_magnitude)).append(' ')
            .append(geoObject.getMagnitude()).append("\n");
        bld.append(c.getString(R.string.geo_callout_earthquake_depth)).append(' ')
            .append(c.getString(R.string.geo_callout_earthquake_depth_km, geoObject.getDepth())).append("\n");

        // getTime is used as milliseconds since the epoch, which is what the Date constructor
        // expects.
        Date date = new Date(geoObject.getTime());
        // The formatter uses the default locale and time zone. It is reused below with a second
        // pattern, so the date and the time come from one object.
        SimpleDateFormat sdfDate = new SimpleDateFormat(c.getString(R.string.geo_callout_date_pattern));
        bld.append(c.getString(R.string.geo_callout_date)).append(' ').append(sdfDate.format(date)).append("\n");
        // DateTimeHelper picks which of the two time pattern resources to apply before the time
        // line is formatted.
        sdfDate.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
                R.string.geo_callout_time_pattern_h24, c));
        bld.append(c.getString(R.string.geo_callout_time)).append(' ').append(sdfDate.format(date));
        return bld.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return Earthquake.class;
    }

    /**
     * Rebuilds items written to a Parcel; EarthquakeItemCollection reads its list back through
     * this creator.
     */
    public static final Parcelable.Creator<EarthquakeItem> CREATOR = new Parcelable.Creator<EarthquakeItem>() {
        public EarthquakeItem createFromParcel(Parcel in) {
            return new EarthquakeItem(in);
        }

        public EarthquakeItem[] newArray(int size) {
            return new EarthquakeItem[size];
        }
    };

    private EarthquakeItem(Parcel in) {
        super(in);
    }
}
