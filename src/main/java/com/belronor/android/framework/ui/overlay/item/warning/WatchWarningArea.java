/*
 * Draws one watch or warning polygon and decides whether a tap hits it. On every call, draw
 * projects each GeoPoint to pixels through the map, because pixel positions change as the map pans
 * or zooms. It then fills and outlines the path in the area's Style. Hit testing first rejects
 * taps whose box misses the polygon bounds, then accepts a polygon corner inside the box, and
 * otherwise runs an even-odd test on the tap centre.
 */
package com.belronor.android.framework.ui.overlay.item.warning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.item.GeoObjectOverlayItem;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBox;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Map overlay item for one watch or warning: its polygon, filled and outlined in the colours of its
 * style. It is an area, not a point: it is found by a tap inside the polygon, never by distance.
 */
public class WatchWarningArea extends GeoObjectOverlayItem<WatchWarningBox> {

    /**
     * Colours of an area (ARGB) and the outline width in pixels.
     */
    public static class Style {
        /**
         * The fields are public and mutable, and draw reads them each time. Changing a Style
         * therefore shows on the next draw of every area that uses it.
         */
        public int outlineColor;
        public int fillColor;
        public float outlineWidth;

        public Style(int outlineColor, int fillColor, float outlineWidth) {
            this.outlineColor = outlineColor;
            this.fillColor = fillColor;
            this.outlineWidth = outlineWidth;
        }
    }

    /**
     * The paints, point and path are shared by every area, so areas must not be drawn concurrently.
     */
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Point p = new Point();
    private static final Path path = new Path();

    static {
        fillPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    private Style style;
    private WSIMapView map;

    public WatchWarningArea(final WatchWarningBox box, final Style style, final WSIMapView map) {
        super(box, null);
        this.style = style;
        this.map = map;
    }

    public Style getStyle() {
        return style;
    }

    /**
     * Draws the polygon through the map's projection; the screen point passed in is not used.
     */
    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        GeoPolygonArea polygon = geoObject.getPolygon();
        Projection projection = map.getProjection();
        path.rewind();
        boolean first = true;
        // The first point starts the path and each later one adds an edge. close adds the edge
        // back to the first point. An empty polygon leaves the path empty, so nothing is drawn.
        for (GeoPoint geo : polygon.getGeoPoints()) {
            projection.toPixels(geo, p);
            if (first) {
                first = false;
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        // Colours and width are set on the shared paints on every draw because the previous area
        // may have left its own style on them.
        fillPaint.setColor(style.fillColor);
        outlinePaint.setColor(style.outlineColor);
        outlinePaint.setStrokeWidth(style.outlineWidth);
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, outlinePaint);
    }

    /**
     * An area has no distance to a point, so it never wins as the nearest item.
     */
    @Override
    public double squaredDistanceTo(final GeoPoint point) {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Touched when the centre of the tap box lies inside the polygon, or a corner of the polygon lies
     * in the tap box.
     */
    @Override
    public boolean isTouched(final MapRect rect) {
        GeoPolygonArea polygon = geoObject.getPolygon();
        // Cheap rejection: a tap box that does not meet the polygon's bounds cannot touch it, so
        // the per-point loops are skipped.
        if (!rect.intersects(polygon.getBounds())) {
            return false;
        }
        List<GeoPoint> points = polygon.getGeoPoints();
        for (GeoPoint point : points) {
            // A corner inside the tap box counts as a hit. This catches thin or small polygons
            // whose interior the tap centre misses.
            if (rect.contains(point)) {
                return true;
            }
        }
        return isInside(points, rect.getCenter());
    }

    /**
     * Even-odd ray test in microdegrees.
     */
    private static boolean isInside(final List<GeoPoint> points, final GeoPoint point) {
        boolean inside = false;
        // Coordinates are taken as doubles so the product of two microdegree differences cannot
        // overflow int.
        double x = point.getLongitudeE6();
        double y = point.getLatitudeE6();
        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // point back to the first is tested too.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double xi = points.get(i).getLongitudeE6();
            double yi = points.get(i).getLatitudeE6();
            double xj = points.get(j).getLongitudeE6();
            double yj = points.get(j).getLatitudeE6();
            // The first test keeps only edges that cross the horizontal line through the point;
            // this also guarantees that yj differs from yi, so the division is defined. The second
            // test checks that the crossing lies to the right of the point. For the square (0,0),
            // (10,0), (10,10), (0,10) and the point (5,5), only the edges at x=10 and x=0 cross. 5
            // < 10 flips the result to inside, 5 < 0 does not, so the point is inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Moves the map to the tapped point, since an area has no point of its own.
     */
    @Override
    public void positionMap(final WSIMapView view, final GeoPoint currentMapPoint) {
        view.animateTo(currentMapPoint);
    }

    /**
     * Headline, then the date and time the watch or warning ends.
     */
    @Override
    public String getDescription(final Context c) {
        StringBuilder bld = new StringBuilder();
        bld.append(geoObject.getHeadline()).append("\n");
        Date date = new Date(geoObject.getEndTime());
        // The date is formatted first. applyPattern then reuses the same formatter for the 12- or
        // 24-hour time, so the line reads as the until label, the date, then the time.
        SimpleDateFormat sdfDate = new SimpleDateFormat(c.getString(R.string.geo_callout_date_pattern));
        String until = sdfDate.format(date);
        sdfDate.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
                R.string.geo_callout_time_pattern_h24, c));
        bld.append(c.getString(R.string.geo_callout_watch_warning_until)).append(' ')
            .append(until).append(' ').append(sdfDate.format(date));
        return bld.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return WatchWarningBox.class;
    }

    public static final Parcelable.Creator<WatchWarningArea> CREATOR = new Parcelable.Creator<WatchWarningArea>() {
        public WatchWarningArea createFromParcel(Parcel in) {
            return new WatchWarningArea(in);
        }

        public WatchWarningArea[] newArray(int size) {
            return new WatchWarningArea[size];
        }
    };

    private WatchWarningArea(Parcel in) {
        super(in);
    }
}
