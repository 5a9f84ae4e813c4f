/*
 * Wraps a Tide geo object as a map overlay item that draws a 26-pixel marker at a screen point.
 * Its description is a localized label followed by the station name. CREATOR rebuilds it from a
 * Parcel, and TideItemCollection uses that when reading its list.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.weather.R;

public class TideItem extends GeoObjectOverlayItem<Tide> {
    /**
     * Half the marker's side in pixels; the bounds span -13 to 13 around the drawable's origin.
     */
    private static final int MARKER_SIZE = 13;

    public TideItem(final Tide tide, final Drawable marker) {
        super(tide, marker);
    }

    @Override
    public void draw(final Canvas canvas, final int zoomLevel, final int screenCenterX, final int screenCenterY) {
        // Runs first so the base class records the screen point before the marker is drawn there.
        super.draw(canvas, zoomLevel, screenCenterX, screenCenterY);
        mMarker.setBounds(-MARKER_SIZE, -MARKER_SIZE, MARKER_SIZE, MARKER_SIZE);
        ManagableOverlay.drawAt(canvas, mMarker, screenCenterX, screenCenterY);
    }

    /**
     * Returns the localized label, one space, then the tide station's name.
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

    public static int getTideIcon() {
        return R.drawable.tide;
    }

    /**
     * The base Parcel constructor uses this class's loader to read the Tide back.
     */
    @Override
    protected Class<? extends GeoObject> getParcelableClass() {
        return Tide.class;
    }

    /**
     * Android's Parcelable contract needs this; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<TideItem> CREATOR = new Parcelable.Creator<TideItem>() {
        public TideItem createFromParcel(Parcel in) {
            return new TideItem(in);
        }

        public TideItem[] newArray(int size) {
            return new TideItem[size];
        }
    };

    private TideItem (Parcel in) {
        super(in);
    }
}
