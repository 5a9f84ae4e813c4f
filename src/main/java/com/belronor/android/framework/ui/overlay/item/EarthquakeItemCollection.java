/*
 * Groups tapped earthquake items into one callout with a fixed title, the shared list layout and
 * one row per item, and restores itself from a Parcel through CREATOR.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Earthquakes grouped into one callout, one row per earthquake with its description.
 */
public class EarthquakeItemCollection extends GeoOverlayItemCollection<EarthquakeItem> {

    public EarthquakeItemCollection(final List<EarthquakeItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_earthquakes_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_list_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        // Each call builds a new adapter over this collection's own items list.
        return new GeoCalloutListAdapter(
                context,
                R.layout.geo_callout_list_item,
                R.id.geo_callout_list_item_content,
                items);
    }

    @Override
    protected List<EarthquakeItem> readItemsFromParcel(Parcel in) {
        List<EarthquakeItem> items = new LinkedList<EarthquakeItem>();
        // Mirrors the superclass's writeTypedList by reading the items back, in the order they
        // were written, with the item's own CREATOR.
        in.readTypedList(items, EarthquakeItem.CREATOR);
        return items;
    }

    public static final Parcelable.Creator<EarthquakeItemCollection> CREATOR = new Parcelable.Creator<EarthquakeItemCollection>() {
        public EarthquakeItemCollection createFromParcel(Parcel in) {
            return new EarthquakeItemCollection(in);
        }

        public EarthquakeItemCollection[] newArray(int size) {
            return new EarthquakeItemCollection[size];
        }
    };

    private EarthquakeItemCollection(Parcel in) {
        super(in);
    }
}
