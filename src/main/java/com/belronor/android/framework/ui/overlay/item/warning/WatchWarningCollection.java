/*
 * Supplies the callout for watch and warning areas: a title string, the shared list content
 * layout, and an adapter whose rows come from the inherited items list. It round-trips through a
 * Parcel with CREATOR and the private constructor, while readItemsFromParcel rebuilds each element
 * with WatchWarningArea.CREATOR.
 */
package com.belronor.android.framework.ui.overlay.item.warning;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.weather.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Watch and warning areas grouped into one callout, one row per area with its description.
 */
public class WatchWarningCollection extends GeoOverlayItemCollection<WatchWarningArea> {

    public WatchWarningCollection(final List<WatchWarningArea> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_watch_warning_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_list_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        // A fresh adapter is created on every call.
        return new GeoCalloutListAdapter(
                context,
                R.layout.geo_callout_list_item,
                R.id.geo_callout_list_item_content,
                items);
    }

    @Override
    protected List<WatchWarningArea> readItemsFromParcel(Parcel in) {
        // The list handed to readTypedList starts empty and is filled in place in the order the
        // items were written. Each item is recreated through WatchWarningArea.CREATOR, whose
        // constructor takes only the Parcel.
        List<WatchWarningArea> items = new LinkedList<WatchWarningArea>();
        in.readTypedList(items, WatchWarningArea.CREATOR);
        return items;
    }

    public static final Parcelable.Creator<WatchWarningCollection> CREATOR = new Parcelable.Creator<WatchWarningCollection>() {
        public WatchWarningCollection createFromParcel(Parcel in) {
            return new WatchWarningCollection(in);
        }

        public WatchWarningCollection[] newArray(int size) {
            return new WatchWarningCollection[size];
        }
    };

    private WatchWarningCollection(Parcel in) {
        super(in);
    }
}
