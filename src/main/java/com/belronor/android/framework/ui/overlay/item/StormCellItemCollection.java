/*
 * Presents several storm cells in one callout: a fixed title, the shared list content layout, and
 * a GeoCalloutListAdapter over the inherited items list. The Parcel path rebuilds that list
 * through StormCellItem.CREATOR, so each element comes back as a storm cell item.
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
 * Storm cells grouped into one callout, one row per cell with its description.
 */
public class StormCellItemCollection extends GeoOverlayItemCollection<StormCellItem> {

    public StormCellItemCollection(final List<StormCellItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_storm_cells_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_list_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        return new GeoCalloutListAdapter(
                context,
                R.layout.geo_callout_list_item,
                R.id.geo_callout_list_item_content,
                items);
    }

    @Override
    protected List<StormCellItem> readItemsFromParcel(Parcel in) {
        // A fresh list is filled in place by readTypedList. Elements are read in the order they
        // were written, each through the item type's own CREATOR.
        List<StormCellItem> items = new LinkedList<StormCellItem>();
        in.readTypedList(items, StormCellItem.CREATOR);
        return items;
    }

    public static final Parcelable.Creator<StormCellItemCollection> CREATOR = new Parcelable.Creator<StormCellItemCollection>() {
        public StormCellItemCollection createFromParcel(Parcel in) {
            return new StormCellItemCollection(in);
        }

        public StormCellItemCollection[] newArray(int size) {
            return new StormCellItemCollection[size];
        }
    };

    private StormCellItemCollection(Parcel in) {
        super(in);
    }
}
