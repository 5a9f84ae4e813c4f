/*
 * Shows one weather alert taken from the arguments when the fragment starts. initializeContent
 * binds the views and the back button. onStart then reads the alert under "alert_details_alert"
 * and either fills the views through showAlert or pops back when no alert is there. Times are
 * formatted in GMT with the 12- or 24-hour pattern chosen by DateTimeHelper.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one weather alert: its headline, validity, area and bulletin. The alert comes from the
 * alerts list under "alert_details_alert" and is read on every start, since the fragment is reused.
 */
public class AlertDetailsFragment extends MapAppFragment {

    /**
     * The views are bound in initializeContent and filled in onStart, so initializeContent must
     * have run before onStart.
     */
    private ImageView icon;
    private TextView headline;
    private TextView time;
    private TextView area;
    private TextView bulletin;

    @Override
    protected int getLayout() {
        return R.layout.fragment_alert_details;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        icon = (ImageView) content.findViewById(R.id.alert_details_icon);
        headline = (TextView) content.findViewById(R.id.alert_details_headline);
        time = (TextView) content.findViewById(R.id.alert_details_time);
        area = (TextView) content.findViewById(R.id.alert_details_area);
        bulletin = (TextView) content.findViewById(R.id.alert_details_bulletin);
        content.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentsProvider.getNavigator().popBackStack();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // getArguments() is dereferenced directly, so the fragment must be added with an arguments
        // Bundle, even when that Bundle holds no alert.
        WeatherAlert alert = getArguments().getParcelable("alert_details_alert");
        if (alert == null) {
            // Nothing to show: go back to the list.
            componentsProvider.getNavigator().popBackStack();
        } else {
            showAlert(alert);
        }
    }

    private void showAlert(WeatherAlert alert) {
        // The icon drawable is looked up by ALERT_PAGE_IMAGE_PREFIX joined with the severity
        // string of the alert's type.
        icon.setImageResource(WxAppResourceUtils.getImageResourceId(
                WxAppUtilStatics.ALERT_PAGE_IMAGE_PREFIX + alert.getType().strSeverity, getActivity()));
        headline.setText(alert.getHeadline());

        // Alert times are read as GMT, so they are shown in GMT as well.
        SimpleDateFormat formatter = new SimpleDateFormat(DateTimeHelper.chooseFormat(
                R.string.alert_time_pattern, R.string.alert_time_pattern_h24, getActivity()));
        // Without this, the formatter would use the device zone and shift the GMT times by the
        // local offset.
        formatter.setTimeZone(WxAppUtilStatics.GMT);
        time.setText(getString(R.string.alert_details_validity, formatDate(alert.getStartTime(), formatter),
                formatDate(alert.getEndTime(), formatter)));

        // An empty or missing geographic name falls back to the county name. If that is null too,
        // the area line is left blank.
        String areaName = alert.getGeographicName();
        if (areaName == null || "".equals(areaName)) {
            areaName = alert.getCountyName();
        }
        area.setText(areaName == null ? "" : areaName);
        bulletin.setText(alert.getBulletin() == null ? "" : alert.getBulletin());
    }

    private String formatDate(Date date, SimpleDateFormat formatter) {
        // A missing date shows NO_DATA in its place. For example, an alert with no end time reads
        // as its start time followed by NO_DATA.
        return date == null ? WxAppUtilStatics.NO_DATA : formatter.format(date);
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
    public int getEnterAnimation() {
        return com.knbc.android.weather.R.anim.slide_in_from_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_to_right;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.ALERT_DETAILS;
    }
}
