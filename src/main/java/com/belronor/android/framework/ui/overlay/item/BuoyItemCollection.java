/*
 * Groups buoy overlay items for one callout and supplies its title, content layout and list
 * adapter. Each adapter row shows one buoy's observations in two text columns. Items travel
 * through a Parcel as a typed list of BuoyItem and are read back with BuoyItem.CREATOR. The
 * adapter reuses a recycled row view when it gets one, fills it from the item's Buoy, and hides
 * the separator under the last row.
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
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.StringsHelper;
import com.belronor.android.framework.wxdata.geodata.items.buoys.Buoy;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BuoyItemCollection extends GeoOverlayItemCollection<BuoyItem> {

    public BuoyItemCollection(final List<BuoyItem> collection) {
        super(collection);
    }

    @Override
    public String getCalloutTitle(final Resources res) {
        return res.getString(R.string.geo_callout_marine_observation_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_buoy_content_layout;
    }

    @Override
    public ListAdapter getAdapter(final Context context) {
        return new BuoyGeoCalloutListAdapter(
                context,
                R.layout.buoy_geocallout_list_item,
                R.id.buoy_geocallout_content,
                items);
    }

    @Override
    protected List<BuoyItem> readItemsFromParcel(Parcel in) {
        // Each element is rebuilt with BuoyItem.CREATOR, so the parcel must hold a typed list of
        // BuoyItem at this point.
        List<BuoyItem> items = new LinkedList<BuoyItem>();
        in.readTypedList(items, BuoyItem.CREATOR);
        return items;
    }

    /**
     * Android's Parcelable contract needs this to recreate the collection; it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<BuoyItemCollection> CREATOR = new Parcelable.Creator<BuoyItemCollection>() {
        public BuoyItemCollection createFromParcel(Parcel in) {
            return new BuoyItemCollection(in);
        }

        public BuoyItemCollection[] newArray(int size) {
            return new BuoyItemCollection[size];
        }
    };

    private BuoyItemCollection (Parcel in) {
        super(in);
    }

    /**
     * Row adapter for the callout list, built over the collection's items field.
     */
    private class BuoyGeoCalloutListAdapter extends GeoCalloutListAdapter {
        private static final String PERCENTS = "%";
        private static final String NA = "N/A";
        /**
         * A field whose text equals this marker has no reading; it is shown as N/A instead of
         * being parsed.
         */
        private static final String ASTERIX = "*";
        private static final String WAVE_DOM_PERIOD_UNIT = "s";
        private static final String WHITESPACE = " ";
        private static final String NEW_LINE = "\n";

        public BuoyGeoCalloutListAdapter(final Context context,
                final int itemLayoutId, final int itemContentViewId,
                final List<BuoyItem> items) {
            super(context, itemLayoutId, itemContentViewId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when the list has no recycled view to reuse; every text field
            // is then overwritten, so a recycled row keeps no stale values.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.buoy_geocallout_list_item, null);
            }
            BuoyItem item = getItem(position);
            fillRow(v, item, getContext().getResources());
            // The separator is hidden only under the last row and shown on every other row,
            // because a recycled view may hold either state; with three items, position 2 hides
            // it.
            if (position == getCount() - 1) {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
            }
            return v;
        }

        protected void fillRow(final View view, final BuoyItem item, Resources res) {
            Buoy buoy = item.getGeoObject();

            TextView buoyName = (TextView)view.findViewById(R.id.buoy_geo_callout_name);
            buoyName.setText(buoy.getName());

            TextView date = (TextView)view.findViewById(R.id.buoy_geo_callout_date);
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            dateFormat.applyPattern(res.getString(R.string.geo_callout_time_pattern));
            // Shows the raw date string, then a time made by joining date and time with a space,
            // parsing the result with the legacy Date(String) constructor and formatting it with
            // the localized pattern; text that constructor cannot parse makes it throw
            // IllegalArgumentException.
            date.setText(getContext().getString(R.string.geo_callout_time) + " " + buoy.getDate() + " " + 
                    dateFormat.format(new Date(buoy.getDate() + " " + buoy.getTime())));

            // First column: air temperature, feels-like, dew point, humidity, water temperature
            // and visibility, one labelled line each; StringsHelper adds units after the text is
            // parsed to a float.
            StringBuilder buffer = new StringBuilder();
            buffer.append(res.getString(R.string.geo_callout_buoy_air_temp)).append(" ")
                .append(ASTERIX.equals(buoy.getTemp()) ? NA : StringsHelper.applyTemperatureUnits(res, ServiceUtils.getFloatValue(buoy.getTemp())))
                    .append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_feels_like)).append(" ")
                .append(ASTERIX.equals(buoy.getFeelsLike()) ? NA : StringsHelper.applyTemperatureUnits(res, ServiceUtils.getFloatValue(buoy.getFeelsLike())))
                    .append(NEW_LINE);
            // Dew point is shown as its raw string, with no parsing or units.
            buffer.append(res.getString(R.string.geo_callout_buoy_dew_point)).append(" ")
                .append(ASTERIX.equals(buoy.getDewpt()) ? NA : buoy.getDewpt()).append(NEW_LINE);
            // Humidity is rounded to the nearest whole number before the percent sign, so 72.6
            // shows as 73%.
            buffer.append(res.getString(R.string.geo_callout_buoy_humidity)).append(" ")
                .append(ASTERIX.equals(buoy.getHumidity()) ? NA : Math.round(ServiceUtils.getFloatValue(buoy.getHumidity()))
                        + PERCENTS).append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_water_temp)).append(" ")
                .append(ASTERIX.equals(buoy.getWaterTemp()) ? NA : StringsHelper.applyTemperatureUnits(res, ServiceUtils.getFloatValue(buoy.getWaterTemp())))
                    .append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_visibility)).append(" ")
                .append(ASTERIX.equals(buoy.getVisibility()) ? NA : StringsHelper.applyDistanceUnitsForValue(res, ServiceUtils.getFloatValue(buoy.getVisibility())))
                    .append(NEW_LINE);

            TextView info = (TextView)view.findViewById(R.id.buoy_geo_callout_first_column);
            info.setText(buffer.toString());

            // The builder is emptied and reused for the second column: wind, gusts, wave height,
            // wave period, pressure and position.
            buffer.delete(0, buffer.length());
            buffer.append(res.getString(R.string.geo_callout_buoy_wind)).append(" ")
            .append(ASTERIX.equals(buoy.getWindSpeed()) ? NA : StringsHelper.applySpeedUnitsForValue(res, ServiceUtils.getFloatValue(buoy.getWindSpeed())))
                .append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_gusts)).append(" ")
            .append(ASTERIX.equals(buoy.getGustSpeed()) ? NA : StringsHelper.applySpeedUnitsForValue(res, ServiceUtils.getFloatValue(buoy.getGustSpeed())))
                .append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_wave_height)).append(" ")
            .append(ASTERIX.equals(buoy.getWaveHt()) ? NA : StringsHelper.applyHeightUnitsForValue(res, ServiceUtils.getFloatValue(buoy.getWaveHt())))
                .append(NEW_LINE);
            // Wave period keeps its raw text with a seconds suffix appended, so 8 becomes 8s.
            buffer.append(res.getString(R.string.geo_callout_buoy_dom_wave_period)).append(" ")
                .append(ASTERIX.equals(buoy.getWavePd())
                        ? NA : buoy.getWavePd() + WAVE_DOM_PERIOD_UNIT).append(NEW_LINE);
            buffer.append(res.getString(R.string.geo_callout_buoy_pressure)).append(" ")
                .append(ASTERIX.equals(buoy.getPressure())
                        ? NA : StringsHelper.applyPressureUnitsForValue(res, ServiceUtils.getFloatValue(buoy.getPressure()))).append(NEW_LINE);
            // Position line: latitude from getGeoY with N or S labels, then a space, then
            // longitude from getGeoX with E or W labels; it has no N/A check and no trailing
            // newline.
            buffer.append(res.getString(R.string.geo_callout_buoy_lat_long)).append(" ")
                .append(StringsHelper.formatMapCoordinates(res.getString(R.string.wind_direction_n),
                        res.getString(R.string.wind_direction_s), buoy.getGeoY()))
                .append(WHITESPACE)
                .append(StringsHelper.formatMapCoordinates(res.getString(R.string.wind_direction_e),
                        res.getString(R.string.wind_direction_w), buoy.getGeoX()));

            info = (TextView)view.findViewById(R.id.buoy_geo_callout_second_column);
            info.setText(buffer.toString());
        }
    }

}
