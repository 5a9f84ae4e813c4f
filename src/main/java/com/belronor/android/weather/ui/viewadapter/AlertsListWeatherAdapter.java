/*
 * Shows the weather alerts of the current location in a ListView and keeps the empty-list text in
 * step with the location. The screen's WeatherViewAdapter.update calls updateView, which refills
 * the inner AlertItemAdapter from WeatherInfo, or calls reset, which empties it. Each refill and
 * reset also rebuilds the no-alerts text, so the location name it shows follows the location
 * manager. AlertItemAdapter renders each row, and a click on a row hands that row's alert to the
 * navigator.
 */
package com.belronor.android.weather.ui.viewadapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the weather alerts of the current location. Clicking an alert opens its details screen
 * with the alert under "alert_details_alert".
 */
public class AlertsListWeatherAdapter extends WeatherViewAdapter {

    /**
     * Only its text is set here; it is rebuilt on every update and reset.
     */
    private final TextView emptyView;
    private final LocationManager locationManager;
    private final WeatherApp weatherApp;
    /**
     * Backs the list; updateView and reset are the only places that change its contents.
     */
    private final AlertItemAdapter adapter;

    public AlertsListWeatherAdapter( final ListView alertList, TextView emptyView, final Navigator navigator,
            LocationManager locationManager, WeatherApp weatherApp ) {
        this.emptyView = emptyView;
        this.locationManager = locationManager;
        this.weatherApp = weatherApp;
        adapter = new AlertItemAdapter( weatherApp );
        alertList.setAdapter( adapter );
        alertList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> av, View view, int position, long id ) {
                // The list's item at a position is the AlertItemAdapter item there, so the cast
                // always sees a WeatherAlert.
                WeatherAlert alert = ( WeatherAlert ) alertList.getItemAtPosition( position );
                Bundle args = new Bundle( 1 );
                args.putParcelable( "alert_details_alert", alert );
                // 1001: alert details view
                navigator.navigateTo( 1001, args );
            }
        } );
        // Sets the text before any data arrives; if the location manager is not yet initialized,
        // this is the text without a location.
        emptyView.setText( getNoAlertsText() );
    }

    @Override
    protected void updateView( WeatherInfo weatherInfo ) {
        // Clearing first means alerts that are gone from the new data also leave the list.
        adapter.clear();
        List<WeatherAlert> alerts = weatherInfo.getWeatherAlerts();
        // A null alert list leaves the list empty, the same as an empty one.
        if( alerts != null ) {
            for( WeatherAlert alert: alerts ) {
                adapter.add( alert );
            }
        }
        // The location may have changed since the last update, so the text is rebuilt with the
        // data.
        emptyView.setText( getNoAlertsText() );
    }

    @Override
    public void reset() {
        super.reset();
        adapter.clear();
        emptyView.setText( getNoAlertsText() );
    }

    /**
     * Names the current location when the location manager knows it.
     */
    private String getNoAlertsText() {
        // An uninitialized manager is never asked for its location, which gives the generic text.
        Location location = locationManager.isInitialized() ? locationManager.getCurrentLocation() : null;
        // The location's toString fills the placeholder of alerts_no_active_alerts_for.
        return location == null ? weatherApp.getString( R.string.alerts_no_active_alerts ) : weatherApp.getString(
                R.string.alerts_no_active_alerts_for, location.toString() );
    }

    /**
     * ArrayAdapter puts the headline (WeatherAlert.toString) into the row; getView adds the icon
     * of the alert's severity and the time the alert ends.
     */
    class AlertItemAdapter extends ArrayAdapter<WeatherAlert> {

        public AlertItemAdapter( Context context ) {
            // The backing list starts empty; rows are inflated from alerts_list_item.
            super( context, R.layout.alerts_list_item, R.id.alert_item_headline, new ArrayList<WeatherAlert>() );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // super.getView inflates or reuses the row and writes the item's toString into
            // alert_item_headline.
            View itemView = super.getView( position, convertView, parent );
            WeatherAlert alert = getItem( position );

            ImageView icon = ( ImageView ) itemView.findViewById( R.id.alert_item_icon );
            // 0 (no such drawable) clears the icon of a recycled row.
            icon.setImageResource( WxAppResourceUtils.getImageResourceId( WxAppUtilStatics.ALERT_BAR_IMAGE_PREFIX
                    + alert.getType().strSeverity, getContext() ) );

            TextView time = ( TextView ) itemView.findViewById( R.id.alert_item_time );
            if( alert.getEndTime() == null ) {
                // A recycled row may still show another alert's time, so the text is cleared
                // rather than left as it is.
                time.setText( "" );
            } else {
                // Alert times are read as GMT, so they are shown in GMT as well.
                SimpleDateFormat formatter = new SimpleDateFormat( DateTimeHelper.chooseFormat(
                        R.string.alert_time_pattern, R.string.alert_time_pattern_h24, getContext() ) );
                formatter.setTimeZone( WxAppUtilStatics.GMT );
                time.setText( getContext().getString( R.string.alert_expires, formatter.format( alert.getEndTime() ) ) );
            }
            return itemView;
        }
    }
}
