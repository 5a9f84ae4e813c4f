/*
 * Portrait hourly forecast screen. initWeatherViewAdapter skins the header, sets an empty view on
 * the list and builds an HourlyForecastAdapter. That adapter owns an HourItemAdapter bound to the
 * list. Each weather update clears the rows and adds at most HOURLY_FORECAST_MAX_HOURS_TO_SHOW
 * hours. HourItemAdapter.getView then draws each row from the skin panels, with a date line
 * wherever a new GMT day begins.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.settings.skins.HourlyContentPanel;
import com.belronor.android.framework.settings.skins.HourlyHeaderPanel;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;
import com.belronor.android.framework.ui.controlls.StrokableTextView;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.ui.utils.WxAppStringsHelper;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.HourlyForecast;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSkinSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Portrait hourly forecast: one row per hour for the next HOURLY_FORECAST_MAX_HOURS_TO_SHOW hours,
 * with a date line above the first hour of each day.
 */
public class HourlyForecastFragment extends WeatherFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_hourly_forecast;
    }

    @Override
    protected WeatherViewAdapter initWeatherViewAdapter(View content) {
        // The cast assumes the skin settings object is a WxAppSkinSettings; any other type throws
        // ClassCastException here.
        WxAppSkinSettings skinSettings = (WxAppSkinSettings) mapApp.getSettingsAccessor().getSkinSettings();
        HourlyHeaderPanel headerSkin = skinSettings.getHourlyHeaderPanel();

        TextView title = (TextView) content.findViewById(R.id.hourly_header_title);
        content.findViewById(R.id.hourly_header).setBackgroundColor(headerSkin.getBackgroundColor());
        SkinHelper.applyFontConfig(headerSkin.getCurrentTextFont(), title);

        ListView hourlyList = (ListView) content.findViewById(R.id.hourly_list);
        // The empty view is shown while the adapter has no rows, for example after reset() or when
        // the weather holds no hourly list.
        hourlyList.setEmptyView(content.findViewById(android.R.id.empty));
        return new HourlyForecastAdapter(hourlyList, headerSkin, skinSettings.getHourlyContentPanel(),
                skinSettings.getHourlyTempPanel());
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    protected int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.HOURLY_FORECAST;
    }

    /**
     * Fills the hour list from WeatherInfo.getHourlyForecasts(), which is already sorted by time.
     */
    static class HourlyForecastAdapter extends WeatherViewAdapter {

        /**
         * This is the adapter the list shows. updateView and reset change the list only by
         * changing this adapter's contents.
         */
        private final HourItemAdapter adapter;

        HourlyForecastAdapter(ListView hourlyList, HourlyHeaderPanel headerSkin, HourlyContentPanel contentSkin,
                WeatherTextPanel tempSkin) {
            adapter = new HourItemAdapter(hourlyList.getContext(), headerSkin, contentSkin, tempSkin);
            hourlyList.setAdapter(adapter);
        }

        @Override
        protected void updateView(WeatherInfo weatherInfo) {
            // Clearing first keeps rows from an earlier update from lingering. A null hourly list
            // leaves the list empty, so the empty view appears.
            adapter.clear();
            List<HourlyForecast> hours = weatherInfo.getHourlyForecasts();
            if (hours != null) {
                // With 5 hours the count is 5 whatever the cap is. With more hours than the cap,
                // only the earliest hours up to the cap are kept, since the list is sorted by
                // time.
                int count = Math.min(hours.size(), WxAppUtilStatics.HOURLY_FORECAST_MAX_HOURS_TO_SHOW);
                for (int i = 0; i < count; i++) {
                    // ArrayAdapter notifies the list on each add by default, so the list refreshes
                    // as rows arrive.
                    adapter.add(hours.get(i));
                }
            }
        }

        @Override
        public void reset() {
            super.reset();
            // Clearing the rows as well as the base state makes the list fall back to its empty
            // view.
            adapter.clear();
        }
    }

    /**
     * One row per hour. Local dates are kept as GMT wall-clock times, so they are formatted in GMT.
     */
    static class HourItemAdapter extends ArrayAdapter<HourlyForecast> {

        private final HourlyHeaderPanel headerSkin;
        private final HourlyContentPanel contentSkin;
        private final WeatherTextPanel tempSkin;
        /**
         * Both formatters are built once per adapter and reused for every row, instead of being
         * created in each getView call.
         */
        private final SimpleDateFormat dateFormatter;
        private final SimpleDateFormat timeFormatter;

        HourItemAdapter(Context context, HourlyHeaderPanel headerSkin, HourlyContentPanel contentSkin,
                WeatherTextPanel tempSkin) {
            // The layout and text view id let super.getView inflate or recycle the row.
            // super.getView also writes each item's toString into the condition view, and getView
            // overwrites that text below.
            super(context, R.layout.hourly_forecast_list_item, R.id.hourly_item_condition,
                    new ArrayList<HourlyForecast>());
            this.headerSkin = headerSkin;
            this.contentSkin = contentSkin;
            this.tempSkin = tempSkin;
            dateFormatter = new SimpleDateFormat(context.getString(R.string.hourly_date_pattern));
            dateFormatter.setTimeZone(WxAppUtilStatics.GMT);
            timeFormatter = new SimpleDateFormat(DateTimeHelper.chooseFormat(R.string.hourly_time_pattern,
                    R.string.hourly_time_pattern_h24, context));
            timeFormatter.setTimeZone(WxAppUtilStatics.GMT);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every property that changes per row, such as the date line's
            // visibility, is set in both branches below.
            View row = super.getView(position, convertView, parent);
            Resources res = row.getResources();
            HourlyForecast hour = getItem(position);
            Date validDate = hour.getValidDateLocal();

            // The date line opens each day: it shows on the first row and where the day changes.
            TextView date = (TextView) row.findViewById(R.id.hourly_item_date);
            // Take rows at 22:00 and 23:00 on one day and 00:00 on the next. Row 0 shows the date,
            // row 1 hides it and row 2 shows it again. A previous row with a null date also brings
            // the date line back.
            if (validDate != null && (position == 0 || !isSameDay(getItem(position - 1).getValidDateLocal(), validDate))) {
                date.setVisibility(View.VISIBLE);
                date.setText(dateFormatter.format(validDate));
                date.setBackgroundColor(headerSkin.getBackgroundColor());
                SkinHelper.applyFontConfig(headerSkin.getDateTextFont(), date);
            } else {
                date.setVisibility(View.GONE);
            }

            row.findViewById(R.id.hourly_item_panel).setBackgroundColor(contentSkin.getBackgroundColor());

            StrokableTextView hourText = (StrokableTextView) row.findViewById(R.id.hourly_item_hour);
            SkinHelper.skinTextView(contentSkin.getHourText(), hourText);
            hourText.setText(validDate == null ? WxAppUtilStatics.NO_DATA : timeFormatter.format(validDate));

            ImageView icon = (ImageView) row.findViewById(R.id.hourly_item_icon);
            // The icon is looked up as "wx_" plus the icon code, with R.drawable.wx_86 passed as
            // the default.
            icon.setImageResource(WxAppResourceUtils.getDrawableId("wx_" + hour.getIconCode(), R.drawable.wx_86));

            TextView condition = (TextView) row.findViewById(R.id.hourly_item_condition);
            SkinHelper.applyFontConfig(contentSkin.getConditionTextFont(), condition);
            String sky = hour.getSkyDescription();
            condition.setText(sky == null || "".equals(sky) ? WxAppUtilStatics.NO_DATA : sky);

            TextView precip = (TextView) row.findViewById(R.id.hourly_item_precip);
            SkinHelper.applyFontConfig(contentSkin.getPrecipitationTextFont(), precip);
            // The precipitation chance is placed into the hourly_precip_chance string pattern.
            precip.setText(res.getString(R.string.hourly_precip_chance, hour.getPrecipChance()));

            TextView wind = (TextView) row.findViewById(R.id.hourly_item_wind);
            SkinHelper.applyFontConfig(contentSkin.getWindTextFont(), wind);
            String windDir = hour.getWndDirCardinal();
            // A missing wind direction still prints the speed, as NO_DATA followed by a space and
            // the speed string.
            wind.setText((windDir == null || "".equals(windDir) ? WxAppUtilStatics.NO_DATA : windDir) + " "
                    + WxAppStringsHelper.getSpeedString(res, hour.getWndSpdMph()));

            TextView temp = (TextView) row.findViewById(R.id.hourly_item_temp);
            temp.setBackgroundColor(tempSkin.getBackgroundColor());
            SkinHelper.applyFontConfig(tempSkin.getCurrentTextFont(), temp);
            // Both the Fahrenheit and the Celsius values go to the helper, which builds the
            // displayed string.
            temp.setText(WxAppStringsHelper.getTemperatureString(res, hour.getTempF(), hour.getTempC(), true));
            return row;
        }

        /**
         * Compares the year and the day of the year in GMT, the same zone the date formatter
         * prints in, so the date line appears exactly where the printed date changes. For example,
         * 23:00 on 31 December and 00:00 on 1 January differ in year, so they count as different
         * days. A null first date counts as a different day.
         */
        private boolean isSameDay(Date first, Date second) {
            if (first == null) {
                return false;
            }
            Calendar firstDay = Calendar.getInstance(WxAppUtilStatics.GMT);
            firstDay.setTime(first);
            Calendar secondDay = Calendar.getInstance(WxAppUtilStatics.GMT);
            secondDay.setTime(second);
            return firstDay.get(Calendar.YEAR) == secondDay.get(Calendar.YEAR)
                    && firstDay.get(Calendar.DAY_OF_YEAR) == secondDay.get(Calendar.DAY_OF_YEAR);
        }
    }
}
