/*
 * Draws a pin at the current location on the map, and when the device's own location is current
 * and the compass setting is on, a ring and a cone rotated to the device heading.
 * onCurrentLocationChanged turns the location into a GeoPoint, records whether the mobile location
 * is current and rebuilds the single overlay item. onSensorChanged stores heading changes from the
 * orientation sensor. draw places the ring, cone and pin using that shared state. Tapping the item
 * switches the compass setting on or off.
 */
package com.belronor.android.framework.ui.overlay.compass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.overlay.ZoomReaction;
import com.belronor.android.framework.ui.settings.WxAppUISettings;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.helpers.LocationChangeListener;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.weather.R;

 public class WSICompassOverlay extends ManagableOverlay implements SensorEventListener, LocationChangeListener {
    private static final int COMPASS_CORRECTION_90 = 90;
    private static final int COMPASS_CORRECTION_180 = 180;
    private static final int COMPASS_CORRECTION_270 = 270;
    /**
     * Heading changes must exceed this many degrees to be accepted: with angle 10, a reading of 15
     * is ignored and 16 is stored.
     */
    private static final int MINIMUM_DEGREE_CHANGE = 5;

    private OverlayItem compassItem;
    private Bitmap ring;
    private Bitmap cone;
    /**
     * Pixel position of the current location, reused whenever draw receives a matrix, so it keeps
     * the value from the last draw without one.
     */
    private Point pinLocation = new Point();
    private Drawable gpsLocationPin;
    private Drawable currentLocationPin;
    /**
     * Two-element x,y buffer reused by every draw and passed to Matrix.mapPoints.
     */
    private float[] points;
    private Matrix coneRotationMatrix;
    /**
     * Last accepted heading in degrees, taken from values[0] of an orientation event.
     */
    private float angle;
    private final WxAppUISettings uiSettings;
    private boolean isOnMobileLocation;
    private GeoPoint curLocationGeoPoint;
    private final LocationManager locationManager;
    private Display display;
    /**
     * Half sizes computed once in init, used to centre the ring and cone on the pin and to rotate
     * the cone around its own centre.
     */
    private float halfConeWidth;
    private float halfConeHeight;
    private float halfRingWidth;
    private float halfRingHeight;



    public WSICompassOverlay(WSIMapView map,
    		WxAppUISettings uiSettings,
    		LocationManager locationManager) {
        super(map);
        coneRotationMatrix = new Matrix();
        points = new float[2];
        this.uiSettings = uiSettings;
        this.locationManager = locationManager;
        init();
    }

    /**
     * The ring and cone drawables are cast to BitmapDrawable, so these resources must be bitmaps
     * or the cast throws.
     */
    private void init() {
        Resources resources = map.getResources();

        BitmapDrawable ringBitmapDrawable = 
                (BitmapDrawable) resources.getDrawable(R.drawable.compassring);
        ring = ringBitmapDrawable.getBitmap();

        BitmapDrawable coneBitmapDrawable =
                (BitmapDrawable) resources.getDrawable(R.drawable.compasscone);
        cone = coneBitmapDrawable.getBitmap();

        gpsLocationPin = resources.getDrawable(R.drawable.pinhead);
        currentLocationPin = resources.getDrawable(R.drawable.currently_selected_location);

        display = ((WindowManager) map.getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        halfConeWidth = cone.getWidth() / 2f;
        halfConeHeight = cone.getHeight() / 2f;
        halfRingWidth = ring.getWidth() / 2f;
        halfRingHeight = ring.getHeight() / 2f;

        // Bounds are centred on (0,0) so the pin's middle lands on the drawing point; with integer
        // halves a width of 21 gives -10..10.
        gpsLocationPin.setBounds(-gpsLocationPin.getIntrinsicWidth() / 2, 
                -gpsLocationPin.getIntrinsicHeight() / 2,
                gpsLocationPin.getIntrinsicWidth() / 2, 
                gpsLocationPin.getIntrinsicHeight() / 2);
        currentLocationPin.setBounds(-currentLocationPin.getIntrinsicWidth() / 2, 
                -currentLocationPin.getIntrinsicHeight() / 2,
                currentLocationPin.getIntrinsicWidth() / 2, 
                currentLocationPin.getIntrinsicHeight() / 2);
    }

    @Override
    public int size() {
        // At most one item, and zero until a non-null location has arrived.
        return compassItem == null ? 0 : 1;
    }

    @Override
    protected OverlayItem createItem(int index) {
        return compassItem;
    }

    protected void initCompassItem(GeoPoint geoPoint) {
        // A new item is built, and populate() called, only when there is none yet or the point has
        // moved.
        if (compassItem == null || !compassItem.getPoint().equals(geoPoint)) {
            compassItem = new OverlayItem(geoPoint, null, null);
            populate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // The plain difference is compared with no wrap at 360, so 358 followed by 2
                // counts as a 356-degree change and is stored. The angle is stored even when the
                // compass is off; only the redraw is skipped.
                if (Math.abs(angle - event.values[0]) > MINIMUM_DEGREE_CHANGE) {
                    angle = event.values[0];
                    if (uiSettings.isCompassEnabled()) {
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean onTap(int index) {
        boolean result = false;
        // Only item 0 reacts, and only while the mobile location is current; returning true marks
        // the tap as handled.
        if (index == 0 && isOnMobileLocation) {
            uiSettings.setCompassEnabled(!uiSettings.isCompassEnabled());
            invalidate();
            result = true;
        }
        return result;
    }
    
    @Override
    public ZoomReaction getActionOnZoom() {
        return ZoomReaction.STATIC;
    }
    
    @Override
    public void draw(Canvas canvas, 
            MapView mapView, 
            Matrix currentMatrix, 
            GeoPoint topLeft, 
            GeoPoint bottomRight) {
        super.draw(canvas, map, currentMatrix, topLeft, bottomRight);

        if (curLocationGeoPoint != null) {
            // Without a matrix the geo point is projected afresh and saved into pinLocation.
            if (currentMatrix == null) {
                mapView.getProjection().toPixels(curLocationGeoPoint, pinLocation);

                points[0] = pinLocation.x;
                points[1] = pinLocation.y;
            } else {
                // reuse the last projected pin position, transformed by the current matrix
                points[0] = pinLocation.x;
                points[1] = pinLocation.y;

                currentMatrix.mapPoints(points);
            }
            // Ring and cone need both the mobile location and the compass setting; the pin is
            // drawn in every case once a location exists.
            if (isOnMobileLocation && uiSettings.isCompassEnabled()) {
                canvas.drawBitmap(ring, points[0] - halfRingWidth, points[1] - halfRingHeight, 
                        null);

                // Rotate about the cone's centre, then move that centre onto the pin: a 40x60 cone
                // at pin (200,300) turns around (20,30) and is shifted by (180,270).
                coneRotationMatrix.setRotate(getCorrectedAngle(), halfConeWidth, halfConeHeight);
                coneRotationMatrix.postTranslate(points[0] - halfConeWidth, 
                        points[1] - halfConeHeight);

                canvas.drawBitmap(cone, coneRotationMatrix, null);
            }
            drawAt(canvas, isOnMobileLocation ? gpsLocationPin : currentLocationPin, 
                    (int) points[0], 
                    (int) points[1]);
        }
    }

    /**
     * Adds the screen rotation to the heading so the cone still matches the world when the display
     * is turned: angle 30 at ROTATION_90 gives 120. Results may pass 360, which setRotate accepts.
     */
    private float getCorrectedAngle() {
        float result;
        switch (display.getOrientation()) {
            case Surface.ROTATION_90:
                result = angle + COMPASS_CORRECTION_90;
                break;
            case Surface.ROTATION_180:
                result = angle + COMPASS_CORRECTION_180;
                break;
            case Surface.ROTATION_270:
                result = angle + COMPASS_CORRECTION_270;
                break;
            default:
                result = angle;
                break;
        }
        return result;
    }

    @Override
    public void onCurrentLocationChanged(Location location) {
        if(null != location) {
	        // Degrees become integer microdegrees, truncated toward zero: 47.6062 becomes
	        // 47606200.
	        int lat = (int) (location.getLatitude() * 1E6);
	        int lng = (int) (location.getLongitude() * 1E6);
	
	        curLocationGeoPoint = new GeoPoint(lat, lng);
	
	        isOnMobileLocation = locationManager.isMobileLocationCurrent();
	
	        initCompassItem(curLocationGeoPoint);
        }
        else {
        	
        	// Clearing the point stops draw from drawing anything, while compassItem is left as it
        	// was.
        	curLocationGeoPoint = null;
        	isOnMobileLocation = false;
        }
    }

    @Override
    public void onMobileLocationFailedObtain(boolean isMobileLocationAvailable) {
        // The flag is cleared only when the argument is true; false leaves it unchanged.
        if (isMobileLocationAvailable) {
            isOnMobileLocation = false;
        }
    }

    /**
     * These remaining callbacks have empty bodies, so state changes only through location, sensor
     * and tap events.
     */
    @Override
    public void onMobileLocationObtained(boolean isMobileCurrent) {
    }

    @Override
    public void onMobileLocationPreGet(boolean isMobileCurrent) {
    }

    @Override
    public void onHomeLocationChanged() {	
    }

    @Override
    public void onZoomLevelChanged(MapView mapView) {
    }

    @Override
    public void onSizeChanged() {
    }

    @Override
    public void onMapScale() {

    }
}
