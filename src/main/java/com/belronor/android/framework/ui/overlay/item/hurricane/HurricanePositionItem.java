/*
 * Draws one hurricane track position as a white disc with a black outline, leaving the disc empty
 * for forecast positions, and writes its callout text. Both paints are static and shared by all
 * instances. The callout combines the storm name, the maximum wind, and the date and time of the
 * position, formatted with the default locale and the user's clock setting.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricanePosition;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Map overlay item for one position of a hurricane track: a filled dot for an observed position, a
 * ring for a forecast one. Always offers a callout.
 */
public class HurricanePositionItem extends GeoObjectOverlayItem<HurricanePosition> {
    /**
     * Radius in pixels shared by the fill and the outline, so the ring lines up with the disc.
     */
    private static final int RADIUS = 7;
    private static final int POSITION_COLOR = 0xFFFFFFFF;
    private static final int OUTLINE_COLOR = 0xFF000000;
    private static final float OUTLINE_WIDTH = 2f;

    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(POSITION_COLOR);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(OUTLINE_COLOR);
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH);
    }

    public HurricanePositionItem(final HurricanePosition position) {
        super(position, null);
    }

    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        // The outline is drawn after the optional fill so it stays visible on top of the disc.
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        if (!geoObject.isForecast()) {
            canvas.drawCircle(screenCenterX, screenCenterY, RADIUS, fillPaint);
        }
        canvas.drawCircle(screenCenterX, screenCenterY, RADIUS, outlinePaint);
    }

    /**
     * Storm name (marked when forecast), maximum wind in the user's units, then date and time.
     */
    @Override
    public String getDescription(final Context c) {
        StringBuilder bld = new StringBuilder();
        bld.append(geoObject.getName());
        // The suffix lets observed and forecast positions be told apart in the text, as they are
        // on the map.
        if (geoObject.isForecast()) {
            bld.append(' ').append(c.getString(R.string.geo_callout_hurricane_forecast));
        }
        bld.append("\n");
        bld.append(c.getString(R.string.geo_callout_hurricane_wind)).append(' ')
            .append(StringsHelper.applySpeedUnitsForValue(c.getResources(), geoObject.getWindSpeed()))
            .append("\n");

        // getTime is used as milliseconds since the epoch, which is what Date(long) takes.
        Date date = new Date(geoObject.getTime());
        // One formatter serves both lines. It first formats the date with the date pattern, then
        // applyPattern switches it to the 12- or 24-hour time pattern. Both lines use the default
        // locale and time zone.
        SimpleDateFormat sdfDate = new SimpleDateFormat(c.getString(R.string.geo_callout_date_pattern));
        bld.append(c.getString(R.string.geo_callout_date)).append(' ').append(sdfDate.format(date)).append("\n");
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
        return HurricanePosition.class;
    }

    public static final Parcelable.Creator<HurricanePositionItem> CREATOR = new Parcelable.Creator<HurricanePositionItem>() {
        public HurricanePositionItem createFromParcel(Parcel in) {
            return new HurricanePositionItem(in);
        }

        public HurricanePositionItem[] newArray(int size) {
            return new HurricanePositionItem[size];
        }
    };

    private HurricanePositionItem(Parcel in) {
        super(in);
    }
}
