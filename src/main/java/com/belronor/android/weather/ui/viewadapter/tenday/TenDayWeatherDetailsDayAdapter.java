/*
 * Binds one day's DailyForecast to a ten-day detail panel. The constructor looks up every child
 * view and applies skin fonts and separator colours once. updateWithData then fills the header,
 * the high/low/precip/UV/sun rows and the phrase area, or clears them through reset when the
 * forecast is null. Phrases are laid out by padding the value text with spaces so that it begins
 * after a label drawn over the same area. All view fields are assigned during construction, so
 * reset and updateWithData rely on init finding every view id in the panel.
 */
package com.belronor.android.weather.ui.viewadapter.tenday;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.TenDayDetailView;
import com.belronor.android.framework.settings.skins.TextFont;
import com.belronor.android.framework.ui.controlls.StrokableTextView;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.ui.utils.WxAppStringsHelper;
import com.belronor.android.framework.wxdata.weather.wo.DailyForecast;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TenDayWeatherDetailsDayAdapter {
    /**
     * Value views of the middle rows. Each is looked up together with its label in skinMiddleArea,
     * but only the value view is kept.
     */
    private TextView high;
    private TextView low;
    private TextView precip;
    private TextView uvIndex;
    private TextView sunrise;
    private TextView sunset;

    private TextView date;
    private StrokableTextView day;
    private ImageView weatherIcon;

    /**
     * Label and value views of the two phrase rows. The labels are kept because their text width
     * sets the indent of the matching value.
     */
    private TextView dayPhraseLable;
    private TextView dayPhrase;
    private TextView eveningPhraseLable;
    private TextView eveningPhrase;

    public TenDayWeatherDetailsDayAdapter( View dayDetailsPanel, TenDayDetailView tenDayDetailSkin,
            SimpleTextView dayOfWeek10DayDetailSkin ) {
        init( dayDetailsPanel, tenDayDetailSkin, dayOfWeek10DayDetailSkin );
    }

    /**
     * Clears every text and restores the wx_86 drawable, which is also the default passed to the
     * icon lookup in updateWithData. Phrase visibility and label text are left as the last update
     * set them.
     */
    public void reset() {
        day.setText( "" );
        date.setText( "" );
        high.setText( "" );
        low.setText( "" );
        precip.setText( "" );
        uvIndex.setText( "" );
        sunrise.setText( "" );
        sunset.setText( "" );
        dayPhrase.setText( "" );
        eveningPhrase.setText( "" );
        weatherIcon.setImageResource( R.drawable.wx_86 );
    }

    /**
     * A null forecast clears the panel. Otherwise every field is rewritten, so no value from an
     * earlier day survives.
     */
    public void updateWithData( DailyForecast forecast, boolean useShortPhrase ) {
        if( forecast == null ) {
            reset();
        } else {
            // The icon resource name is built from the forecast's icon code, e.g. code 32 looks up
            // "wx_32", with wx_86 passed as the default.
            weatherIcon.setImageResource( WxAppResourceUtils.getDrawableId( "wx_" + forecast.getIconCode(),
                    R.drawable.wx_86 ) );
            Resources res = this.day.getResources();
            day.setText( WxAppStringsHelper.getDayOfWeek( forecast.getValidDateLocal(), false, res ) );

            low.setText( WxAppStringsHelper.getTemperatureString( res, forecast.getLoTempF(), forecast.getLoTempC(),
                    false ) );
            high.setText( WxAppStringsHelper.getTemperatureString( res, forecast.getHiTempF(), forecast.getHiTempC(),
                    false ) );
            // Shows the raw chance with a percent sign, e.g. 40 becomes "40%".
            precip.setText( forecast.getPrecipChance() + "%" );
            // Joins the UV index number and its description with a separator string from
            // resources.
            uvIndex.setText( forecast.getUvIdx() + res.getString( R.string.uv_index_separator )
                    + forecast.getUvDescr() );

            SimpleDateFormat formatter = new SimpleDateFormat( res
                    .getString( R.string.ten_day_detailed_date_pattern ) );
            // Both the date and the sun times below are formatted in GMT rather than the device's
            // time zone, because the same formatter instance carries this setting into the time
            // pattern.
            formatter.setTimeZone( WxAppUtilStatics.GMT );
            setFormattedDate( forecast.getValidDateLocal(), date, formatter );

            // The date must be formatted before this call, because applyPattern replaces the date
            // pattern on the shared formatter. DateTimeHelper picks one of the two time-pattern
            // resources using the view's context.
            formatter.applyPattern( DateTimeHelper.chooseFormat( R.string.ten_day_detailed_time_pattern,
                    R.string.ten_day_detailed_time_pattern_h24, this.day.getContext() ) );
            setFormattedDate( forecast.getSunrise(), sunrise, formatter );
            setFormattedDate( forecast.getSunset(), sunset, formatter );

            composeForecastPhrase( forecast, useShortPhrase );
        }
    }

    /**
     * Chooses which phrase rows to show. With useShortPhrase, only the day row is shown, labelled
     * "details" and holding the short phrase. Otherwise the day and night phrases are resolved by
     * getCorrectPhrase, and the cases below cover both present, only day, only night, and neither.
     * A null and an empty string both count as missing.
     */
    private void composeForecastPhrase( DailyForecast forecast, boolean useShortPhrase ) {
        if( useShortPhrase ) {
            dayPhraseLable.setVisibility( View.VISIBLE );
            dayPhrase.setVisibility( View.VISIBLE );
            dayPhraseLable.setText( R.string.details );
            eveningPhraseLable.setVisibility( View.GONE );
            eveningPhrase.setVisibility( View.GONE );
            wrapTextAroundLabel( dayPhraseLable, dayPhrase, forecast.getShortPhrase() );
        } else {
            String dayPhraseText = WxAppStringsHelper.getCorrectPhrase( forecast.getPhraseDayF(),
                    forecast.getPhraseDayC() );
            String eveningPhraseText = WxAppStringsHelper.getCorrectPhrase( forecast.getPhraseNightF(),
                    forecast.getPhraseNightC() );

            if( eveningPhraseText != null && !"".equals( eveningPhraseText ) && dayPhraseText != null
                    && !"".equals( dayPhraseText ) ) {
                // The label text is set before wrapTextAroundLabel, which measures the label's
                // current text to size the indent.
                dayPhraseLable.setText( R.string.day );
                dayPhraseLable.setVisibility( View.VISIBLE );
                dayPhrase.setVisibility( View.VISIBLE );
                wrapTextAroundLabel( dayPhraseLable, dayPhrase, dayPhraseText );

                eveningPhraseLable.setVisibility( View.VISIBLE );
                eveningPhrase.setVisibility( View.VISIBLE );
                // The evening label text is not set here, so its indent is measured from whatever
                // text that label already holds.
                wrapTextAroundLabel( eveningPhraseLable, eveningPhrase, eveningPhraseText );
            } else if( dayPhraseText != null && !"".equals( dayPhraseText ) ) {
                dayPhraseLable.setText( R.string.details );
                dayPhraseLable.setVisibility( View.VISIBLE );
                dayPhrase.setVisibility( View.VISIBLE );
                wrapTextAroundLabel( dayPhraseLable, dayPhrase, dayPhraseText );

                eveningPhraseLable.setVisibility( View.GONE );
                eveningPhrase.setVisibility( View.GONE );
            } else if( eveningPhraseText != null && !"".equals( eveningPhraseText ) ) {
                dayPhraseLable.setVisibility( View.GONE );
                dayPhrase.setVisibility( View.GONE );

                eveningPhraseLable.setVisibility( View.VISIBLE );
                eveningPhrase.setVisibility( View.VISIBLE );
                wrapTextAroundLabel( eveningPhraseLable, eveningPhrase, eveningPhraseText );
            } else {
                dayPhraseLable.setVisibility( View.GONE );
                dayPhrase.setVisibility( View.GONE );
                eveningPhraseLable.setVisibility( View.GONE );
                eveningPhrase.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Prefixes text with enough spaces to clear the label drawn in front of it. The label's text
     * width plus 5 is divided by the width of one space and rounded up. For example, a 40-pixel
     * label with 4-pixel spaces gives ceil(45 / 4) = 12 spaces. Both widths come from the label's
     * paint, so the value view's own font does not enter the count.
     */
    private void wrapTextAroundLabel( TextView label, TextView value, String text ) {
        float desiredTextWidth = label.getPaint().measureText( label.getText(), 0, label.getText().length() ) + 5;
        float whitespaceWidth = label.getPaint().measureText( " " );
        int numberOfSpaces = ( int ) Math.ceil( desiredTextWidth / whitespaceWidth );

        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < numberOfSpaces; i++ ) {
            sb.append( " " );
        }
        sb.append( text );
        value.setText( sb );
    }

    /**
     * A null date shows as an empty string.
     */
    private void setFormattedDate( Date d, TextView v, SimpleDateFormat formatter ) {
        v.setText( d == null ? "" : formatter.format( d ) );
    }

    /**
     * Looks up and skins the header, the middle rows and the phrase rows in turn. Each step
     * assigns the fields it owns.
     */
    private void init( View dayDetailsPanel, TenDayDetailView tenDayDetailSkin,
            SimpleTextView dayOfWeek10DayDetailSkin ) {
        skinHeader( dayDetailsPanel, tenDayDetailSkin, dayOfWeek10DayDetailSkin );
        skinMiddleArea( dayDetailsPanel, tenDayDetailSkin );
        skinBottom( dayDetailsPanel, tenDayDetailSkin );
    }

    private void skinBottom( View dayDetailsPanel, TenDayDetailView tenDayDetailSkin ) {
        dayPhraseLable = ( TextView ) dayDetailsPanel.findViewById( R.id.ten_day_details_lable_day_phrase );
        dayPhrase = ( TextView ) dayDetailsPanel.findViewById( R.id.ten_day_details_value_day_phrase );
        skinLableAndValue( tenDayDetailSkin.getDetailLabelsTextFont(), tenDayDetailSkin.getDetailValuesTextFont(),
                dayPhraseLable, dayPhrase );

        eveningPhraseLable = ( TextView ) dayDetailsPanel.findViewById( R.id.ten_day_details_lable_evening_phrase );
        eveningPhrase = ( TextView ) dayDetailsPanel.findViewById( R.id.ten_day_details_value_evening_phrase );
        skinLableAndValue( tenDayDetailSkin.getDetailLabelsTextFont(), tenDayDetailSkin.getDetailValuesTextFont(),
                eveningPhraseLable, eveningPhrase );
    }

    /**
     * The high row uses the skin's values font. Low, precip, UV, sunrise and sunset go through
     * skinMiddlePairs and use the detail values font instead. All six labels use the labels font.
     */
    private void skinMiddleArea( View dayDetailsPanel, TenDayDetailView tenDayDetailSkin ) {
        high = skinLableAndValue( dayDetailsPanel, tenDayDetailSkin.getLabelsTextFont(), tenDayDetailSkin
                .getValuesTextFont(), R.id.ten_day_details_lable_high, R.id.ten_day_details_value_high );
        low = skinMiddlePairs( dayDetailsPanel, tenDayDetailSkin, R.id.ten_day_details_lable_low,
                R.id.ten_day_details_value_low );
        precip = skinMiddlePairs( dayDetailsPanel, tenDayDetailSkin, R.id.ten_day_details_lable_precip,
                R.id.ten_day_details_value_precip );
        uvIndex = skinMiddlePairs( dayDetailsPanel, tenDayDetailSkin, R.id.ten_day_details_lable_uv_index,
                R.id.ten_day_details_value_uv_index );
        sunrise = skinMiddlePairs( dayDetailsPanel, tenDayDetailSkin, R.id.ten_day_details_lable_sunrise,
                R.id.ten_day_details_value_sunrise );
        sunset = skinMiddlePairs( dayDetailsPanel, tenDayDetailSkin, R.id.ten_day_details_lable_sunset,
                R.id.ten_day_details_value_sunset );
    }

    /**
     * Finds a label and a value by id, applies the two fonts, and returns only the value view.
     */
    private TextView skinLableAndValue( View v, TextFont lableFont, TextFont valueFont, int lableId, int valueId ) {
        TextView value = ( TextView ) v.findViewById( valueId );
        skinLableAndValue( lableFont, valueFont, ( TextView ) v.findViewById( lableId ), value );
        return value;
    }

    private void skinLableAndValue( TextFont lableFont, TextFont valueFont, TextView lable, TextView value ) {
        SkinHelper.applyFontConfig( lableFont, lable );
        SkinHelper.applyFontConfig( valueFont, value );
    }

    private TextView skinMiddlePairs( View v, TenDayDetailView skin, int lableId, int valueId ) {
        return skinLableAndValue( v, skin.getLabelsTextFont(), skin.getDetailValuesTextFont(), lableId, valueId );
    }

    /**
     * Sets up the header. The day name uses the day-of-week skin, the date uses the ten-day date
     * font, and the icon gets no skinning. The four separator views are coloured from the detail
     * skin.
     */
    private void skinHeader( View dayDetailsPanel, TenDayDetailView tenDayDetailSkin,
            SimpleTextView dayOfWeek10DayDetailSkin ) {
        day = ( StrokableTextView ) dayDetailsPanel.findViewById( R.id.weather_bar_day_day_text );
        SkinHelper.skinTextView( dayOfWeek10DayDetailSkin, this.day );

        date = ( TextView ) dayDetailsPanel.findViewById( R.id.weather_bar_day_date_text );
        SkinHelper.applyFontConfig( tenDayDetailSkin.getTenDayDateTextFont(), date );

        weatherIcon = ( ImageView ) dayDetailsPanel.findViewById( R.id.weather_bar_day_weather_icon );

        ( dayDetailsPanel.findViewById( R.id.ten_day_details_header_top_separator ) ).setBackgroundColor( tenDayDetailSkin
                .getHeaderTopSeparator() );
        ( dayDetailsPanel.findViewById( R.id.ten_day_details_header_bottom_separator ) )
                .setBackgroundColor( tenDayDetailSkin.getHeaderBottomSeparator() );

        ( dayDetailsPanel.findViewById( R.id.ten_day_details_middle_top_separator ) ).setBackgroundColor( tenDayDetailSkin
                .getMiddleTopSeparator() );
        ( dayDetailsPanel.findViewById( R.id.ten_day_details_middle_bottom_separator ) )
                .setBackgroundColor( tenDayDetailSkin.getMiddleBottomSeparator() );
    }
}
