/*
 * Pages through one detail panel per day inside a ViewFlipper. The constructor inflates
 * numberOfDays panels, so flipper child i belongs to days[i], and it wires the previous, next and
 * back buttons. setDayToShow is the only path that changes the shown child, and each call goes
 * through updatePagingButtons so the buttons match the position. updateView feeds day i the
 * forecast keyed i + 1 and passes on the short-phrase setting. reset blanks all panels.
 */
package com.belronor.android.weather.ui.viewadapter.tenday;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.TenDayDetailView;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;

/**
 * Pages through the ten-day details, one panel per day. The previous and next buttons move
 * between the days, and the back button leaves the screen.
 */
public class TenDayWeatherDetailsBarAdapter extends WeatherViewAdapter {
    private final static String TAG = TenDayWeatherDetailsBarAdapter.class.getSimpleName();

    private int numberOfDays;

    private TenDayWeatherDetailsDayAdapter[] days;

    /**
     * Its displayed child index is the 0-based day shown.
     */
    private ViewFlipper dayPanels;
    private View previousButton;
    private View nextButton;

    public TenDayWeatherDetailsBarAdapter( View detailsBar, TenDayDetailView tenDayDetailSkin,
            SimpleTextView dayOfWeek10DayDetailSkin, int numberOfDays, final Navigator navigator ) {
        this.numberOfDays = numberOfDays;
        days = new TenDayWeatherDetailsDayAdapter[numberOfDays];

        dayPanels = ( ViewFlipper ) detailsBar.findViewById( R.id.ten_day_details_flipper );
        LayoutInflater inflater = LayoutInflater.from( detailsBar.getContext() );
        for( int i = 0; i < numberOfDays; i++ ) {
            // The panel is inflated with the flipper as parent but not attached, so it gets the
            // flipper's layout params; the addView below then adds it as the next child.
            View panel = inflater.inflate( R.layout.ten_day_details_day_panel, dayPanels, false );
            // The panel takes its background colour from the skin.
            panel.setBackgroundColor( tenDayDetailSkin.getBackgroundColor() );
            dayPanels.addView( panel );
            // Built in the same order as the flipper's children, so day i is child i.
            days[ i ] = new TenDayWeatherDetailsDayAdapter( panel, tenDayDetailSkin, dayOfWeek10DayDetailSkin );
        }

        previousButton = detailsBar.findViewById( R.id.ten_day_details_previous );
        previousButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // On the first day this asks for -1, which setDayToShow ignores; the button is
                // disabled there as well.
                setDayToShow( dayPanels.getDisplayedChild() - 1 );
            }
        } );
        nextButton = detailsBar.findViewById( R.id.ten_day_details_next );
        nextButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // On the last day this asks for numberOfDays, which setDayToShow ignores.
                setDayToShow( dayPanels.getDisplayedChild() + 1 );
            }
        } );
        detailsBar.findViewById( R.id.back_button ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                navigator.popBackStack();
            }
        } );
        // The flipper starts on child 0, so previous starts disabled and next is enabled only when
        // there is more than one day.
        updatePagingButtons();
    }

    /**
     * Shows the panel of the given 0-based day; a day outside the range is ignored.
     */
    public void setDayToShow( int day ) {
        // Out-of-range days return before the flipper is touched, so the shown child and the
        // buttons stay as they were.
        if( day < 0 || day >= numberOfDays ) {
            if( WxAppConfigInfo.DEBUG ) {
                Log.d( TAG, "setDayToShow: day outside the range: [" + day + "]" );
            }
            return;
        }
        dayPanels.setDisplayedChild( day );
        updatePagingButtons();
    }

    /**
     * Panel i shows the forecast keyed i + 1, since DailyForecasts are keyed from 1. A missing
     * forecast blanks its panel.
     */
    @Override
    protected void updateView( WeatherInfo weatherInfo ) {
        // The setting is read again on each update, so a changed setting shows with the next data.
        boolean useShortPhrase = ( ( WeatherApp ) dayPanels.getContext().getApplicationContext() ).getSettingsAccessor()
                .isUseShortPhrase();
        for( int i = 0; i < numberOfDays; i++ ) {
            // A day without a forecast gets null, which blanks its panel.
            days[ i ].updateWithData( weatherInfo.getDailyForecast( i + 1 ), useShortPhrase );
        }
    }

    @Override
    public void reset() {
        super.reset();
        for( TenDayWeatherDetailsDayAdapter d: days ) {
            d.reset();
        }
    }

    private void updatePagingButtons() {
        // Read from the flipper, so the buttons follow whatever child it shows.
        int shown = dayPanels.getDisplayedChild();
        previousButton.setEnabled( shown > 0 );
        // With 10 days, showing index 9 disables next and showing index 0 disables previous.
        nextButton.setEnabled( shown < numberOfDays - 1 );
    }
}
