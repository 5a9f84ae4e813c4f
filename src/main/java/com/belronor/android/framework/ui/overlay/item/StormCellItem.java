/*
 * Draws a storm cell on the map as a magenta dot with a translucent cone fanning out along its
 * heading, and builds the callout text for it. The owner must call updateConeSize whenever the map
 * scale changes. draw then uses the stored length, and shows only the dot while that length is
 * zero. The paints and the cone path are static and shared by every instance, so drawing must stay
 * on one thread. The Parcel constructor and CREATOR let the item be rebuilt through the base
 * class.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.stormcells.StormCell;
import com.belronor.android.weather.R;

/**
 * Map overlay item for one storm cell: a dot with a cone pointing where the cell moves. The cone is as
 * long as the distance the cell covers in one hour at the current map scale. Always offers a callout.
 */
public class StormCellItem extends GeoObjectOverlayItem<StormCell> {
    /**
     * Statute mile in kilometres, used to turn the speed into km/h before it is scaled to pixels.
     */
    private static final float KM_PER_MILE = 1.609344f;
    /**
     * The cone shows the track of the next hour.
     */
    private static final float CONE_HOURS = 1f;
    /**
     * Half the opening angle of the cone, in degrees.
     */
    private static final double CONE_HALF_ANGLE = 15;
    private static final int CELL_RADIUS = 6;
    private static final int CELL_COLOR = 0xFFFF00FF;
    private static final int CONE_COLOR = 0x60FF00FF;

    private static final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint conePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every draw and rewound each time, so no path is allocated per frame.
     */
    private static final Path cone = new Path();

    static {
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(CELL_COLOR);
        conePaint.setStyle(Paint.Style.FILL);
        conePaint.setColor(CONE_COLOR);
    }

    /**
     * Cone length in pixels; 0 (no cone) until the first updateConeSize.
     */
    private float coneLength;

    public StormCellItem(final StormCell stormCell) {
        super(stormCell, null);
    }

    /**
     * Sets the cone length from the map scale: speed (mph) in km per hour times the pixels per km.
     */
    public void updateConeSize(final float pixelsPerKm) {
        // Example: 20 mph at 2 px per km gives 20 times 1.609344 times 1 times 2, about 64.4 px. A
        // negative product is clamped to 0, which draw treats as no cone.
        coneLength = Math.max(0f, geoObject.getSpeed() * KM_PER_MILE * CONE_HOURS * pixelsPerKm);
    }

    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        // The cone is drawn before the dot so the opaque dot stays on top of the translucent cone.
        if (coneLength > 0) {
            // Direction is in degrees clockwise from north; screen y grows downwards.
            double direction = Math.toRadians(geoObject.getDirection());
            double halfAngle = Math.toRadians(CONE_HALF_ANGLE);
            cone.rewind();
            cone.moveTo(screenCenterX, screenCenterY);
            // The two far corners sit at the heading minus and plus the half angle. For a heading
            // of 90 degrees (east) and a length of 64.4, sin 75 of about 0.966 and cos 75 of about
            // 0.259 put the corners about 62.2 px to the right and 16.7 px above and below the
            // centre.
            cone.lineTo((float) (screenCenterX + coneLength * Math.sin(direction - halfAngle)),
                    (float) (screenCenterY - coneLength * Math.cos(direction - halfAngle)));
            cone.lineTo((float) (screenCenterX + coneLength * Math.sin(direction + halfAngle)),
                    (float) (screenCenterY - coneLength * Math.cos(direction + halfAngle)));
            cone.close();
            canvas.drawPath(cone, conePaint);
        }
        canvas.drawCircle(screenCenterX, screenCenterY, CELL_RADIUS, cellPaint);
    }

    /**
     * Movement direction in degrees and speed in the user's units.
     */
    @Override
    public String getDescription(final Context c) {
        StringBuilder bld = new StringBuilder();
        // Direction is rounded to whole degrees, so 247.6 shows as 248. Speed is formatted in the
        // user's unit by StringsHelper.
        bld.append(c.getString(R.string.geo_callout_storm_cell_direction)).append(' ')
            .append(c.getString(R.string.geo_callout_degrees, Math.round(geoObject.getDirection())))
            .append("\n");
        bld.append(c.getString(R.string.geo_callout_storm_cell_speed)).append(' ')
            .append(StringsHelper.applySpeedUnitsForValue(c.getResources(), geoObject.getSpeed()));
        return bld.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return StormCell.class;
    }

    public static final Parcelable.Creator<StormCellItem> CREATOR = new Parcelable.Creator<StormCellItem>() {
        public StormCellItem createFromParcel(Parcel in) {
            return new StormCellItem(in);
        }

        public StormCellItem[] newArray(int size) {
            return new StormCellItem[size];
        }
    };

    private StormCellItem(Parcel in) {
        super(in);
    }
}
