/*
 * Plain stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on, which cannot be had.
 * Written for this project; holds only what the project's files use. It draws no base map: it keeps a
 * centre and a zoom level, projects with Web-Mercator maths (256 pixel tiles, the world is 256 << zoom
 * pixels wide), draws its overlays, pans when dragged and hands taps to its overlays. It works in any
 * Activity; no MapActivity is needed.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int TILE_SIZE = 256;
    static final int MIN_ZOOM_LEVEL = 1;
    static final int MAX_ZOOM_LEVEL = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();

    /** Centre in world units: 0..1 from 180W eastwards and from the north edge southwards. */
    private double centerX = 0.5;
    private double centerY = 0.5;
    private int zoomLevel = MIN_ZOOM_LEVEL;

    /** A zoomToSpan asked for before the view had a size, applied once it has one. */
    private int pendingLatSpanE6 = -1;
    private int pendingLonSpanE6 = -1;

    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The android:apiKey layout attribute is never read, while the add-on's MapView fails without
     * an API key.
     */
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenterInternal(GeoPoint point) {
        centerX = toWorldX(point.getLongitudeE6());
        centerY = toWorldY(point.getLatitudeE6());
        invalidate();
    }

    int setZoomInternal(int zoom) {
        zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoom));
        invalidate();
        return zoomLevel;
    }

    /**
     * Takes the largest zoom level at which both spans fit into the view. Before the view has a size
     * the spans are kept and applied when it gets one.
     */
    void zoomToSpanInternal(int latSpanE6, int lonSpanE6) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            pendingLatSpanE6 = latSpanE6;
            pendingLonSpanE6 = lonSpanE6;
            return;
        }
        pendingLatSpanE6 = -1;
        pendingLonSpanE6 = -1;
        double centerLatE6 = toLatitudeE6(centerY);
        double spanX = Math.abs(lonSpanE6) / 360E6;
        double spanY = Math.abs(toWorldY(centerLatE6 - Math.abs(latSpanE6) / 2.0)
                - toWorldY(centerLatE6 + Math.abs(latSpanE6) / 2.0));
        int zoom = MAX_ZOOM_LEVEL;
        while (zoom > MIN_ZOOM_LEVEL
                && (spanX * worldSize(zoom) > width || spanY * worldSize(zoom) > height)) {
            zoom--;
        }
        setZoomInternal(zoom);
    }

    void scrollByPixels(float dx, float dy) {
        double worldSize = worldSize(zoomLevel);
        centerX = wrap(centerX + dx / worldSize);
        double limit = toWorldY(MAX_LATITUDE * 1E6);
        centerY = Math.max(limit, Math.min(1 - limit, centerY + dy / worldSize));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingLatSpanE6 >= 0 && w > 0 && h > 0) {
            zoomToSpanInternal(pendingLatSpanE6, pendingLonSpanE6);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draws every overlay, the shadow pass first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Overlays get each event first, the topmost first. A touch that does not move beyond the touch slop
     * is a tap: it goes to onTap of the overlays, the topmost first. A drag pans the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).onTouchEvent(ev, this)) {
                return true;
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop
                        || Math.abs(ev.getY() - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    scrollByPixels(lastX - ev.getX(), lastY - ev.getY());
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = snapshot.size() - 1; i >= 0; i--) {
                        if (snapshot.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    static double worldSize(int zoom) {
        return (double) (TILE_SIZE << zoom);
    }

    static double toWorldX(double longitudeE6) {
        return wrap(longitudeE6 / 360E6 + 0.5);
    }

    static double toWorldY(double latitudeE6) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static int toLongitudeE6(double worldX) {
        return (int) Math.round((wrap(worldX) - 0.5) * 360E6);
    }

    static int toLatitudeE6(double worldY) {
        double n = Math.PI * (1 - 2 * worldY);
        return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1E6);
    }

    private static double wrap(double worldX) {
        return worldX - Math.floor(worldX);
    }

    /**
     * Web-Mercator projection around the current centre and zoom; the centre is in the middle of the
     * view. A point is placed on the copy of the world nearest to the centre.
     */
    private class MercatorProjection implements Projection {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double worldSize = worldSize(zoomLevel);
            double dx = toWorldX(in.getLongitudeE6()) - centerX;
            if (dx < -0.5) {
                dx += 1;
            } else if (dx >= 0.5) {
                dx -= 1;
            }
            double dy = toWorldY(in.getLatitudeE6()) - centerY;
            out.x = (int) Math.round(dx * worldSize + getWidth() / 2.0);
            out.y = (int) Math.round(dy * worldSize + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double worldSize = worldSize(zoomLevel);
            double worldX = centerX + (x - getWidth() / 2.0) / worldSize;
            double worldY = Math.max(0, Math.min(1, centerY + (y - getHeight() / 2.0) / worldSize));
            return new GeoPoint(toLatitudeE6(worldY), toLongitudeE6(worldX));
        }
    }
}
