/*
 * Presents several traffic incidents in one callout by supplying its title string, the shared list
 * content layout and an adapter over the inherited items list. Only the title resource differs
 * from the other callout collections. Rebuilding from a Parcel goes through the private
 * constructor, and readItemsFromParcel restores the items with TrafficIncidentItem.CREATOR.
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
 * Traffic incidents grouped into one callout, one row per incident with its description.
 */
public class TrafficIncidentItemCollection extends GeoOverlayItemCollection<TrafficIncidentItem> {

    public TrafficIncidentItemCollection(final List<TrafficIncidentItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_traffic_incidents_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_list_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        // Each call makes a new adapter over the same items list.
        return new GeoCalloutListAdapter(
                context,
                R.layout.geo_callout_list_item,
                R.id.geo_callout_list_item_content,
                items);
    }

    @Override
    protected List<TrafficIncidentItem> readItemsFromParcel(Parcel in) {
        // readTypedList adds to the list it is given, so a new empty list is passed. An empty
        // parcelled list yields an empty collection.
        List<TrafficIncidentItem> items = new LinkedList<TrafficIncidentItem>();
        in.readTypedList(items, TrafficIncidentItem.CREATOR);
        return items;
    }

    public static final Parcelable.Creator<TrafficIncidentItemCollection> CREATOR = new Parcelable.Creator<TrafficIncidentItemCollection>() {
        public TrafficIncidentItemCollection createFromParcel(Parcel in) {
            return new TrafficIncidentItemCollection(in);
        }

        public TrafficIncidentItemCollection[] newArray(int size) {
            return new TrafficIncidentItemCollection[size];
        }
    };

    private TrafficIncidentItemCollection(Parcel in) {
        super(in);
    }
}
