/*
 * Groups tide overlay items for one callout and supplies its title, content layout and list
 * adapter. Each row shows a station's name and coordinates above a table of tide times, heights
 * and types. Items cross a Parcel as a typed list read back with TideItem.CREATOR. Each table
 * keeps a header at child 0 followed by one row per tide entry, grown or trimmed to fit the
 * current station.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TideItemCollection extends GeoOverlayItemCollection<TideItem> {

    public TideItemCollection(List<TideItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_tides_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_tide_content_layout;
    }

    @Override
    public ListAdapter getAdapter(Context context) {
        return new TideItemCalloutListAdapter(
                context,
                R.layout.tide_geocallout_list_item,
                R.id.tide_geocallout_content,
                items);
    }

    @Override
    protected List<TideItem> readItemsFromParcel(Parcel in) {
        // Each element is rebuilt with TideItem.CREATOR, so the parcel must hold a typed list of
        // TideItem here.
        List<TideItem> items = new LinkedList<TideItem>();
        in.readTypedList(items, TideItem.CREATOR);
        return items;
    }


    /**
     * Parcelable contract hook; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<TideItemCollection> CREATOR = new Parcelable.Creator<TideItemCollection>() {
        public TideItemCollection createFromParcel(Parcel in) {
            return new TideItemCollection(in);
        }

        public TideItemCollection[] newArray(int size) {
            return new TideItemCollection[size];
        }
    };

    private TideItemCollection (Parcel in) {
        super(in);
    }

    /**
     * Row adapter for the tide callout list over the collection's items.
     */
    private class TideItemCalloutListAdapter extends GeoCalloutListAdapter {

        public TideItemCalloutListAdapter(final Context context,
                final int itemLayoutId, final int itemContentViewId,
                final List<TideItem> items) {
            super(context, itemLayoutId, itemContentViewId, items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when no recycled view is given; a recycled row keeps its
            // table rows, which fillRow then reuses.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tide_geocallout_list_item, null);
            }
            TideItem item = getItem(position);
            fillRow(v, item, getContext().getResources());
            // The separator is hidden under the last row and set visible on every other row, since
            // a recycled view may carry either state.
            if (position == getCount() - 1) {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
            }
            return v;
        }

        protected void fillRow(View view, final TideItem item, Resources res) {
            Tide tide = item.getGeoObject();

            TextView name = (TextView)view.findViewById(R.id.tide_geo_callout_name);
            // The title is the name, then latitude from getGeoY with N/S labels and longitude from
            // getGeoX with E/W labels, joined by a slash.
            name.setText(tide.getName() + "  -  "
                    + StringsHelper.formatMapCoordinates(res.getString(R.string.wind_direction_n),
                            res.getString(R.string.wind_direction_s), tide.getGeoY()) + "/"
                            + StringsHelper.formatMapCoordinates(res.getString(R.string.wind_direction_e),
                                    res.getString(R.string.wind_direction_w), tide.getGeoX()));

            TableLayout tideTable = (TableLayout) view.findViewById(R.id.tide_geocallout_table);

            // Child 0 is the header row; it is made visible and labelled on every fill, and tide
            // entries start at child 1.
            tideTable.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView)tideTable.getChildAt(0).findViewById(R.id.tide_geo_callout_time_column))
                .setText(res.getString(R.string.tide_time));
            ((TextView)tideTable.getChildAt(0).findViewById(R.id.tide_geo_callout_height_column))
                .setText(R.string.tide_height);
            ((TextView)tideTable.getChildAt(0).findViewById(R.id.tide_geo_callout_type_column))
                .setText(R.string.tide_name);

            List<String> tideTimes = tide.getTideTimes();
            List<String> tideTypes = tide.getTideTypes();
            List<String> tideHeights = tide.getTideHeights();
            LayoutInflater inflater;
            TableRow row;
            TextView time, height, type;
            // Existing rows are reused and only missing ones are inflated; rows left over from a
            // station with more entries are removed after the loop. tideTypes and tideHeights need
            // at least as many entries as tideTimes, otherwise get(i) throws.
            for (int i = 0; i < tideTimes.size(); ++i) {
                // Data entry i lives at child i + 1 because the header occupies child 0.
                if (tideTable.getChildAt(i + 1) != null) {
                    row = (TableRow)tideTable.getChildAt(i + 1);
                } else {
                    inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = (TableRow) inflater.inflate(R.layout.tide_geocallout_item_row, null);
                    tideTable.addView(row);
                }
                time = (TextView)row.findViewById(R.id.tide_geo_callout_time_column);
                height = (TextView)row.findViewById(R.id.tide_geo_callout_height_column);
                type = (TextView)row.findViewById(R.id.tide_geo_callout_type_column);

                // Each time string is parsed with the legacy Date(String) constructor, which
                // throws IllegalArgumentException on text it cannot parse, and is then formatted
                // with the localized time pattern.
                Date date = new Date(tideTimes.get(i));
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                dateFormat.applyPattern(res.getString(R.string.geo_callout_time_pattern));

                time.setText(dateFormat.format(date));
                type.setText(tideTypes.get(i));
                // Height text is parsed to a float and given height units; the type text is shown
                // as is.
                height.setText(StringsHelper.applyHeightUnitsForValue(res, ServiceUtils.getFloatValue(tideHeights.get(i))));
            }
            // Removes the rows beyond the header plus entries: with 3 times and 6 children it
            // removes 2 views starting at index 4; with 4 children the count is 0 and nothing is
            // removed.
            tideTable.removeViews(tideTimes.size() + 1, tideTable.getChildCount() - tideTimes.size() - 1);
        }
    }
}
