/*
 * Extends the Google Maps view so that ManagableOverlays get more than the stock draw and tap
 * calls. Each draw first compares the zoom level with the one seen at the last draw and notifies
 * those overlays of a change. It then draws all overlays in list order with the visible map
 * corners. Single taps are caught by a GestureDetector, turned into a geographic box around the
 * finger and offered to the overlays from the top down. A tap that one of them takes ends the
 * map's own gesture with a cancel. Size changes and onDestroy are passed on to the overlays as
 * well.
 */
package com.belronor.android.framework.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.utils.MapRect;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's map view. It moves the map itself (animateTo, setCenter, zoomToSpan), draws its
 * ManagableOverlays with the visible corners of the map, tells them about zoom and size changes, and
 * hands them taps as a "fat finger" box around the tapped point.
 */
public class WSIMapView extends MapView {
    /**
     * Edge of the square tap box, in dip.
     */
    private static final int FAT_FINGER_BOX_SIZE_DIP = 40;

    private GestureDetector tapDetector;
    /**
     * The zoom level seen at the last draw, so onDraw can tell when the zoom has changed since
     * then.
     */
    private int lastZoomLevel;

    public WSIMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        lastZoomLevel = getZoomLevel();
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return dispatchTap((int) e.getX(), (int) e.getY());
            }
        });
        tapDetector.setIsLongpressEnabled(false);
    }

    public void animateTo(GeoPoint point) {
        getController().animateTo(point);
    }

    public void setCenter(GeoPoint point) {
        getController().setCenter(point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        getController().zoomToSpan(latSpanE6, lonSpanE6);
    }

    /**
     * Width of the whole world in pixels at the current zoom level.
     */
    public int getPixelMapSize() {
        // The world is 256 pixels wide at zoom 0 and doubles with each level: zoom 3 gives 2048.
        // The result fits in an int up to zoom 22.
        return 256 << getZoomLevel();
    }

    /**
     * True when the view is at least as wide as the whole world.
     */
    public boolean isCoverWorldHorizontally() {
        // For example, at zoom 2 the world is 1024 pixels wide, so a view 1080 pixels wide covers
        // it.
        return getPixelMapSize() <= getWidth();
    }

    /**
     * Tells the ManagableOverlays about a zoom change first, then draws every overlay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int zoomLevel = getZoomLevel();
        // A copy of the list, so an overlay that adds or removes overlays during its callbacks
        // cannot break the loops below.
        List<Overlay> overlays = new ArrayList<Overlay>(getOverlays());
        if (zoomLevel != lastZoomLevel) {
            lastZoomLevel = zoomLevel;
            // For each overlay, onMapScale runs before onZoomLevelChanged, and both run before any
            // overlay is drawn at the new level.
            for (Overlay overlay : overlays) {
                if (overlay instanceof ManagableOverlay) {
                    ((ManagableOverlay) overlay).onMapScale();
                    ((ManagableOverlay) overlay).onZoomLevelChanged(this);
                }
            }
        }
        Projection projection = getProjection();
        // The corners of the view, converted to geographic points, tell each overlay which part of
        // the map is on screen.
        GeoPoint topLeft = projection.fromPixels(0, 0);
        GeoPoint bottomRight = projection.fromPixels(getWidth(), getHeight());
        for (Overlay overlay : overlays) {
            if (overlay instanceof ManagableOverlay) {
                ((ManagableOverlay) overlay).draw(canvas, this, null, topLeft, bottomRight);
            } else {
                // Other overlays get the shadow pass first and then the normal pass, so their
                // shadows lie under their own drawing.
                overlay.draw(canvas, this, true);
                overlay.draw(canvas, this, false);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Overlay overlay : new ArrayList<Overlay>(getOverlays())) {
            if (overlay instanceof ManagableOverlay) {
                ((ManagableOverlay) overlay).onSizeChanged();
            }
        }
    }

    /**
     * A tap taken by a ManagableOverlay ends the gesture there; any other touch goes on to MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tapDetector.onTouchEvent(ev)) {
            // MapView gets a cancel copy in place of the taken event, so it ends its own gesture
            // without acting on the tap; the copy is recycled right after use.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Offers the tap box around x, y to the ManagableOverlays, the topmost first.
     */
    private boolean dispatchTap(int x, int y) {
        // Half the box edge in pixels: 40 dip at density 1.5 gives a 60-pixel box, so half is 30.
        int half = (int) (FAT_FINGER_BOX_SIZE_DIP * getResources().getDisplayMetrics().density / 2);
        Projection projection = getProjection();
        GeoPoint topLeft = projection.fromPixels(x - half, y - half);
        GeoPoint bottomRight = projection.fromPixels(x + half, y + half);
        MapRect tapBox = new MapRect();
        // The coordinates are GeoPoint microdegrees, passed as the longitude and latitude of the
        // top left corner, then those of the bottom right.
        tapBox.set(topLeft.getLongitudeE6(), topLeft.getLatitudeE6(),
                bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6());
        List<Overlay> overlays = new ArrayList<Overlay>(getOverlays());
        // Walks from the end of the list, because overlays are drawn in list order and the last
        // one lies on top.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof ManagableOverlay
                    && ((ManagableOverlay) overlay).onTap(tapBox, this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the ManagableOverlays and removes every overlay.
     */
    public void onDestroy() {
        for (Overlay overlay : new ArrayList<Overlay>(getOverlays())) {
            if (overlay instanceof ManagableOverlay) {
                ((ManagableOverlay) overlay).onDestroy();
            }
        }
        // Runs only after every managed overlay has been destroyed, so none is left attached to
        // the map.
        getOverlays().clear();
    }
}
