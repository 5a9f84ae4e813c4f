/*
 * Backs the callout for hurricane positions with a title from resources, the common list content
 * layout, and a list adapter over the inherited items list with one row layout and content view
 * id. It is Parcelable through CREATOR and the private constructor, and readItemsFromParcel turns
 * the stored list back into HurricanePositionItem objects.
 */
package com.belronor.android.framework.ui.overlay.item.hurricane;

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
 * A tapped hurricane position shown in a callout, one row per position with its description.
 */
public class HurricanePositionItemCollection extends GeoOverlayItemCollection<HurricanePositionItem> {

    public HurricanePositionItemCollection(final List<HurricanePositionItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_hurricane_positions_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_list_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        // A new adapter is built on each call over the collection's items.
        return new GeoCalloutListAdapter(
                context,
                R.layout.geo_callout_list_item,
                R.id.geo_callout_list_item_content,
                items);
    }

    @Override
    protected List<HurricanePositionItem> readItemsFromParcel(Parcel in) {
        // readTypedList fills the supplied list in place using the item's CREATOR. A LinkedList is
        // enough because the list is only appended to here.
        List<HurricanePositionItem> items = new LinkedList<HurricanePositionItem>();
        in.readTypedList(items, HurricanePositionItem.CREATOR);
        return items;
    }

    public static final Parcelable.Creator<HurricanePositionItemCollection> CREATOR = new Parcelable.Creator<HurricanePositionItemCollection>() {
        public HurricanePositionItemCollection createFromParcel(Parcel in) {
            return new HurricanePositionItemCollection(in);
        }

        public HurricanePositionItemCollection[] newArray(int size) {
            return new HurricanePositionItemCollection[size];
        }
    };

    private HurricanePositionItemCollection(Parcel in) {
        super(in);
    }
}
