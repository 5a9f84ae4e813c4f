/*
 * Map overlay item for a hurricane. After the superclass draw, it paints the forecast cone as a
 * filled shape and then the track as a white line over it, projecting each geo point to screen
 * pixels through the map view given to the public constructor. One static Paint, Point and Path
 * are shared by every instance and rewritten on each draw, so draws must not run concurrently. The
 * item offers no callout and no description text. The parcel constructor leaves the map reference
 * unset.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.Hurricane;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneForecastCone;
import com.belronor.android.framework.wxdata.geodata.items.hurricanes.HurricaneTrack;

import java.util.ArrayList;

public class HurricaneItem extends GeoObjectOverlayItem<Hurricane> {

    public static final Parcelable.Creator<HurricaneItem> CREATOR = new Parcelable.Creator<HurricaneItem>() {
        @Override
        public HurricaneItem createFromParcel(final Parcel source) {
            return new HurricaneItem(source);
        }

        @Override
        public HurricaneItem[] newArray(final int size) {
            return new HurricaneItem[size];
        }
    };
    private static final String TAG = HurricaneItem.class.getSimpleName();

    /**
     * Track stroke width in dip, converted to pixels once in the static block; with FILL style the
     * cone ignores it.
     */
    private static final double HURRICANE_TRACK_LINE_WIDTH = 3.33;
    private static final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Shared projection output; drawHurricaneCoords resets x to 0 before each shape, so the first
     * previous x is 0.
     */
    private static final Point p = new Point();
    private static final Path path = new Path();

    static {
        trackPaint.setStrokeWidth(UnitsConvertor.convertDipToPx(HURRICANE_TRACK_LINE_WIDTH));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private WSIMapView map;

    public HurricaneItem(final Hurricane geoObject, final Drawable marker, WSIMapView map) {
        super(geoObject, marker);
        this.map = map;
    }
    

    @Override
    public void draw(Canvas canvas, int zoomLevel, int drawX, int drawY) {
        super.draw(canvas, zoomLevel, drawX, drawY);
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "draw: hurricane = " + geoObject.getId() + " " + geoObject.getName());
        }
        // Cone first and track second, so the track line lies on top of the filled cone.
        drawCones(canvas);
        drawTrack(canvas);
    }

    private void drawTrack(Canvas canvas) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "drawTrack");
        }
        HurricaneTrack track = geoObject.getTrack();
        if (track != null) {
            // Style and colour are set before each path because the cone draw leaves the shared
            // paint in FILL with the cone colour.
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setColor(Color.WHITE);
            drawHurricaneCoords(canvas, track.getGeoPoints());
        }
    }

    private void drawCones(Canvas canvas) {
        if (ConfigInfo.DEBUG) {
            Log.d(TAG, "drawCones");
        }
        HurricaneForecastCone cone = geoObject.getForecastCone();
        if (cone != null) {
            trackPaint.setStyle(Paint.Style.FILL);
            trackPaint.setColor(cone.getColor());
            drawHurricaneCoords(canvas, cone.getGeoPoints());
        }
    }

    private void drawHurricaneCoords(
            final Canvas canvas,
            final ArrayList<? extends GeoPoint> geoPoints) {
        // rewind empties the shared path left by the previous shape while keeping its allocated
        // storage.
        path.rewind();
        p.x = 0;
        int preX;
        boolean first = true;
        
        for (final GeoPoint geo : geoPoints) {
            preX = p.x;    
            // The projection is fetched for every point, and toPixels overwrites the shared p with
            // this point's pixel position.
            map.getProjection().toPixels(geo, p);
            if (first) {
                first = false;
                // The first point only starts the path; a single point draws nothing visible and
                // an empty list draws an empty path.
                path.moveTo(p.x, p.y);
            }
            else {
                // A jump of more than 90% of the world width between points is taken as a
                // date-line crossing, and x moves by a full width per step towards the previous
                // point. With width 1024 the limit is 921: going from 10 to 1000, diff 990 moves x
                // to -24, and from 1000 to 10 it moves x to 1034; then 69 stops the loop. preX
                // keeps the moved x, so later points stay on the same side.
                int diff = Math.abs(p.x - preX);
                final int pixelMapSize = map.getPixelMapSize();
                final int pixelMapSizeClipped = (int) (0.9 * pixelMapSize);
                if (diff > pixelMapSizeClipped) {
                    for ( ; diff > pixelMapSizeClipped; diff -= pixelMapSizeClipped) {
                        p.x += (p.x > preX) ? -pixelMapSize : pixelMapSize;
                    }
                }
                path.lineTo(p.x, p.y);
            }
        }
        
        // The path is never closed explicitly: in FILL style Canvas fills it as if it were closed,
        // while STROKE leaves the track open.
        canvas.drawPath(path, trackPaint);
    }

    @Override
    public String getDescription(final Context c) {
        // No callout text is built for hurricanes, matching supportsCallout returning false.
        return null;
    }

    @Override
    public boolean supportsCallout() {
        return false;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return Hurricane.class;
    }

    private HurricaneItem(final Parcel source) {
        super(source);
    }
}
