/*
 * Shows current temperature, humidity, wind direction and wind speed in a skinned table. The
 * constructor finds the four value views and styles them and their labels. updateWithData then
 * writes formatted values or, given null, clears them through reset.
 */
package com.belronor.android.weather.ui.viewadapter.weatherbar;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.settings.skins.CurrentCondition;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.TextFont;
import com.belronor.android.framework.ui.controlls.StrokableTextView;
import com.belronor.android.framework.ui.utils.WxAppStringsHelper;
import com.belronor.android.framework.wxdata.weather.wo.CurrentConditions;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.WxAppUtilStatics;

public class CurrentConditionsAdapter {
    /**
     * Value views filled by updateWithData. Their labels are styled in init but not kept.
     */
    private TextView temp;
    private TextView humidity;
    private TextView windDir;
    private TextView windSpeed;

    public CurrentConditionsAdapter( View curCondPanel, CurrentCondition curCondSkin,
            SimpleTextView curCondTitleSkin ) {
        init( curCondPanel, curCondSkin, curCondTitleSkin );
    }

    /**
     * A missing humidity or wind direction, whether null or empty, shows NO_DATA. A null
     * conditions object blanks every field instead.
     */
    public void updateWithData( CurrentConditions curCondData ) {
        if( curCondData == null ) {
            reset();
        } else {
            String curHum = curCondData.getHumidity();
            // A humidity of "65" becomes "65%".
            humidity.setText( ( curHum != null ) && !"".equals( curHum ) ? curHum + "%" : WxAppUtilStatics.NO_DATA );
            String curwindDir = curCondData.getWndDirCardinal();
            windDir.setText( ( curwindDir == null || "".equals( curwindDir ) ) ? WxAppUtilStatics.NO_DATA : curwindDir );
            Resources res = temp.getResources();
            // Only the mph speed is passed, and getSpeedString produces the displayed text from
            // it.
            windSpeed.setText( WxAppStringsHelper.getSpeedString( res, curCondData.getWndSpdMph() ) );
            // Both the Fahrenheit and the Celsius values are handed to the helper, which returns
            // the text shown.
            temp.setText( WxAppStringsHelper.getTemperatureString( res, curCondData.getTempF(), curCondData.getTempC(),
                    false ) );
        }
    }

    /**
     * Blanks the four values with empty strings, unlike the NO_DATA used for single missing fields
     * in updateWithData.
     */
    public void reset() {
        temp.setText( "" );
        humidity.setText( "" );
        windDir.setText( "" );
        windSpeed.setText( "" );
    }

    private void init( View curCondPanel, CurrentCondition curCondSkin, SimpleTextView curCondTitleSkin ) {
        StrokableTextView curCondTitleView = (StrokableTextView)curCondPanel.findViewById( R.id.cur_cond_title );
        // The title uses the skin's alternative background colour, while the table below uses the
        // main background colour.
        curCondTitleView.setBackgroundColor(curCondSkin.getAlternativeBackgroundColor());
        SkinHelper.skinTextView(curCondTitleSkin, curCondTitleView, false);
        curCondPanel.findViewById( R.id.cur_cond_table ).setBackgroundColor( curCondSkin.getBackgroundColor() );

        // Every label shares one labels font and every value shares one values font.
        TextFont labelsTextFont = curCondSkin.getLabelsTextFont();
        TextFont valuesTextFont = curCondSkin.getValuesTextFont();

        TextView label;
        label = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_temp_lable );
        SkinHelper.applyFontConfig( labelsTextFont, label );
        temp = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_temp );
        SkinHelper.applyFontConfig( valuesTextFont, temp );

        label = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_humidity_lable );
        SkinHelper.applyFontConfig( labelsTextFont, label );
        humidity = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_humidity );
        SkinHelper.applyFontConfig( valuesTextFont, humidity );

        label = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_wind_dir_lable );
        SkinHelper.applyFontConfig( labelsTextFont, label );
        windDir = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_wind_dir );
        SkinHelper.applyFontConfig( valuesTextFont, windDir );

        label = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_wind_speed_lable );
        SkinHelper.applyFontConfig( labelsTextFont, label );
        windSpeed = ( TextView ) curCondPanel.findViewById( R.id.cur_cond_wind_speed );
        SkinHelper.applyFontConfig( valuesTextFont, windSpeed );
    }
}
