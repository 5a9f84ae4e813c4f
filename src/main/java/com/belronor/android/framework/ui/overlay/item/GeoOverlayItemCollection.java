/*
 * Base for callout contents built from several tapped map items of one type. Subclasses give the
 * title, the content layout and the adapter, while this class owns the item list and its
 * parcelling. writeToParcel writes the list and the Parcel constructor reads it back through
 * readItemsFromParcel, so the two must stay in step. The nested adapter renders each item's
 * description as one row of the callout list.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.weather.R;

import java.util.List;

/**
 * The tapped geo items of one kind, shown together in a geo callout: a title, a content layout and a
 * list adapter with one row per item. Parcelled as a typed list of its items.
 */
public abstract class GeoOverlayItemCollection<T extends GeoObjectOverlayItem<?>> implements Parcelable {

    protected List<T> items;

    public GeoOverlayItemCollection(List<T> items) {
        this.items = items;
    }

    protected GeoOverlayItemCollection(Parcel in) {
        // readItemsFromParcel is a subclass method called during construction, before subclass
        // fields are set, so overrides must not use those fields.
        items = readItemsFromParcel(in);
    }

    public abstract String getCalloutTitle(Resources res);

    public abstract int getCalloutContentLayout();

    public abstract ListAdapter getAdapter(Context context);

    protected abstract List<T> readItemsFromParcel(Parcel in);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the items in list order; readItemsFromParcel must read them back with the
        // matching item CREATOR.
        out.writeTypedList(items);
    }

    /**
     * List adapter of a geo callout. Each row is inflated from the item layout; the item's description
     * goes into the content view, and the separator of the last row is hidden.
     */
    protected class GeoCalloutListAdapter extends ArrayAdapter<T> {
        private final int itemLayoutId;
        private final int itemContentViewId;

        public GeoCalloutListAdapter(final Context context, final int itemLayoutId,
                final int itemContentViewId, final List<T> items) {
            super(context, itemLayoutId, itemContentViewId, items);
            this.itemLayoutId = itemLayoutId;
            this.itemContentViewId = itemContentViewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row handed back for reuse is filled again below, because it still shows the
            // previous item's text.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the layout params of the row's root view in the
                // layout file are not applied.
                v = vi.inflate(itemLayoutId, null);
            }
            T item = getItem(position);
            ((TextView) v.findViewById(itemContentViewId)).setText(item.getDescription(getContext()));
            // Both branches set visibility because a recycled row keeps what the previous row set.
            v.findViewById(R.id.geo_callout_list_separator).setVisibility(
                    position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return v;
        }
    }
}
