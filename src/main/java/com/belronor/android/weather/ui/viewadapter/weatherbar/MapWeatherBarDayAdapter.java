/*
 * Shows one day of the weather bar: the day name, the low and high temperatures in their own
 * coloured panels, and a weather icon. init finds and skins the child views once. After that,
 * updateWithData fills them from a forecast and reset puts placeholder values back. getView
 * exposes the root panel so the owner can attach a click listener.
 */
package com.belronor.android.weather.ui.viewadapter.weatherbar;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SimpleWeatherPanel;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;
import com.belronor.android.framework.ui.controlls.StrokableTextView;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.ui.utils.WxAppStringsHelper;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class MapWeatherBarDayAdapter {
    /**
     * Root view of this day; all child lookups run against it.
     */
    private View dayPanel;

    private TextView tempMin;
    private TextView tempMax;

    private StrokableTextView day;
    private ImageView weatherIcon;

    public MapWeatherBarDayAdapter( View dayPanel, SimpleWeatherPanel weatherBarSkin,
            WeatherTextPanel tempMinSkin, WeatherTextPanel tempMaxSkin, SimpleTextView dayOfWeekSkin ) {

        this.dayPanel = dayPanel;
        init( weatherBarSkin, tempMinSkin, tempMaxSkin, dayOfWeekSkin );
    }

    /**
     * Expects a non-null forecast. The temperature and day-name helpers get true here where the
     * ten-day detail panel passes false. The icon name follows the same "wx_" plus icon code rule,
     * with wx_86 as the default.
     */
    public void updateWithData( DailyForecast forecast ) {
        Resources res = day.getResources();
        tempMin.setText( WxAppStringsHelper.getTemperatureString( res, forecast.getLoTempF(), forecast.getLoTempC(),
                true ) );
        tempMax.setText( WxAppStringsHelper.getTemperatureString( res, forecast.getHiTempF(), forecast.getHiTempC(),
                true ) );
        weatherIcon.setImageResource( WxAppResourceUtils.getDrawableId( "wx_" + forecast.getIconCode(),
                R.drawable.wx_86 ) );
        day.setText( WxAppStringsHelper.getDayOfWeek( forecast.getValidDateLocal(), true, res ) );
    }

    /**
     * Uses placeholders instead of blanks: NO_DATA for the day, zero followed by the degree-sign
     * resource for both temperatures, and the wx_86 icon.
     */
    public void reset() {
        day.setText( WxAppUtilStatics.NO_DATA );
        Resources res = day.getResources();
        String zeroTemp = "0" + res.getString( R.string.degree_sign );
        tempMin.setText( zeroTemp );
        tempMax.setText( zeroTemp );
        weatherIcon.setImageResource( R.drawable.wx_86 );
    }

    public View getView() {
        return dayPanel;
    }

    private void init( SimpleWeatherPanel weatherBarSkin, WeatherTextPanel tempMinSkin,
            WeatherTextPanel tempMaxSkin, SimpleTextView dayOfWeekSkin ) {
        // The background colour goes on the inner weather_bar_panel view, not on the root.
        dayPanel.findViewById( R.id.weather_bar_panel ).setBackgroundColor( weatherBarSkin.getBackgroundColor() );
        day = ( StrokableTextView ) dayPanel.findViewById( R.id.weather_bar_day_day_text );
        SkinHelper.skinTextView( dayOfWeekSkin, this.day );
        tempMin = ( TextView ) dayPanel.findViewById( R.id.weather_bar_day_temp_min );
        skinTempPanel( tempMin, tempMinSkin );

        tempMax = ( TextView ) dayPanel.findViewById( R.id.weather_bar_day_temp_max );
        skinTempPanel( tempMax, tempMaxSkin );

        weatherIcon = ( ImageView ) dayPanel.findViewById( R.id.weather_bar_day_weather_icon );
    }

    /**
     * Each temperature view gets its background colour and its current-text font from its own
     * panel skin.
     */
    private void skinTempPanel( TextView tempPanel, WeatherTextPanel tempSkin ) {
        tempPanel.setBackgroundColor( tempSkin.getBackgroundColor() );
        SkinHelper.applyFontConfig( tempSkin.getCurrentTextFont(), tempPanel );
    }
}
