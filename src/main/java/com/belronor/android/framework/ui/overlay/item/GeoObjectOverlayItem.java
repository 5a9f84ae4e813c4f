/*
 * Base for overlay items backed by a geo object. The item takes its map point from the object and
 * remembers the screen position of its last draw. It answers hit tests, distance checks and map
 * centering against that point. Subclasses supply the description, callout support, and the class
 * whose loader reads the object back from a Parcel.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.utils.MapRect;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

public abstract class GeoObjectOverlayItem<T extends GeoObject> extends WSIOverlayItem implements Parcelable{

    protected T geoObject;
    protected int startX, startY;

    public GeoObjectOverlayItem(final T geoObject, final Drawable marker) {
        super(geoObject.getGeoPoint());
        this.geoObject = geoObject;
        mMarker = marker;
    }

    /**
     * Only records the screen point for getStartX and getStartY; subclasses call it first and then
     * draw their marker.
     */
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        this.startX = screenCenterX;
        this.startY = screenCenterY;
    }

    /**
     * Squared distance in microdegrees, with no square root, which is enough for comparing
     * nearness: a latitude offset of 1000 and a longitude offset of 2000 give 5,000,000.
     */
    public double squaredDistanceTo(final GeoPoint point) {
        return Math.pow(point.getLatitudeE6() - mPoint.getLatitudeE6(), 2)
                + Math.pow(point.getLongitudeE6() - mPoint.getLongitudeE6(), 2);
    }

    public boolean isTouched(final MapRect rect) {
        return rect.contains(mPoint);
    }

    /**
     * Animates to this item's own point; currentMapPoint is not used.
     */
    public void positionMap(final WSIMapView view, final GeoPoint currentMapPoint) {
        view.animateTo(mPoint);
    }

    public T getGeoObject() {
        return geoObject;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public abstract String getDescription(Context context);
    public abstract boolean supportsCallout();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order of startX, startY and then the geo object must match the reads in the
        // Parcel constructor; the marker drawable is not written.
        out.writeInt(startX);
        out.writeInt(startY);
        out.writeParcelable(geoObject, flags);
    }

    protected abstract Class<? extends GeoObject> getParcelableClass();

    protected GeoObjectOverlayItem(Parcel in) {
        // Passes null as the point to the superclass, because the parcel carries no separate
        // point; the point is taken from the geo object once it is read.
        super(null);
        startX = in.readInt();
        startY = in.readInt();
        geoObject = in.readParcelable(getParcelableClass().getClassLoader());
        mPoint = geoObject.getGeoPoint();
    }
}
