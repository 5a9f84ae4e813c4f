/*
 * Wraps a Buoy geo object as a map overlay item that draws a fixed-size marker at a screen point.
 * It describes itself with a localized label followed by the buoy name. It can be rebuilt from a
 * Parcel through CREATOR.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.weather.R;

public class BuoyItem extends GeoObjectOverlayItem<Buoy> {
    /**
     * Half the marker's side in pixels: the bounds run from -13 to 13, a 26-pixel square around
     * the drawable's origin.
     */
    private static final int MARKER_SIZE = 13;

    public BuoyItem(final Buoy buoy, final Drawable marker) {
        super(buoy, marker);
    }

    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        // The base draw stores the screen point for getStartX and getStartY, so it runs before the
        // marker is drawn.
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        mMarker.setBounds(-MARKER_SIZE, -MARKER_SIZE, MARKER_SIZE, MARKER_SIZE);
        ManagableOverlay.drawAt(canvas, mMarker, screenCenterX, screenCenterY);
    }

    /**
     * The description is the localized buoy label, one space, then the object's name.
     */
    @Override
    public String getDescription(final Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.geo_callout_buoy_name)).append(' ')
            .append(geoObject.getName());
        return sb.toString();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    public static int getBuoyIcon() {
        return R.drawable.buoy;
    }

    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        // Gives the base Parcel constructor the class whose loader reads the Buoy back.
        return Buoy.class;
    }

    /**
     * Android's Parcelable contract needs this; BuoyItemCollection also uses it to rebuild each
     * element of its typed list.
     */
    public static final Parcelable.Creator<BuoyItem> CREATOR = new Parcelable.Creator<BuoyItem>() {
        public BuoyItem createFromParcel(Parcel in) {
            return new BuoyItem(in);
        }

        public BuoyItem[] newArray(int size) {
            return new BuoyItem[size];
        }
    };

    private BuoyItem (Parcel in) {
        super(in);
    }
}
