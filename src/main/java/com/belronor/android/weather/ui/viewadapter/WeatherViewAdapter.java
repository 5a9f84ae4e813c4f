/*
 * Base of the screen binders: update sends null data to reset and everything else to the
 * subclass's updateView. A subclass fills its views in updateView and clears them in an override
 * of reset that calls super.
 */
package com.belronor.android.weather.ui.viewadapter;

import com.belronor.android.framework.wxdata.weather.WeatherInfo;

/**
 * Binds a piece of weather data to the views of one screen. The screen hands every new
 * WeatherInfo to update; a missing one blanks the views through reset.
 */
public abstract class WeatherViewAdapter {

    /**
     * Fills the views from the given data; weatherInfo is never null here.
     */
    protected abstract void updateView( WeatherInfo weatherInfo );

    /**
     * Puts the views back to their no-data state. Subclasses reset their own views and call super.
     */
    public void reset() {
    }

    /**
     * Null data resets the views, since updateView dereferences its argument.
     */
    public void update( WeatherInfo weatherInfo ) {
        if( weatherInfo == null ) {
            reset();
        } else {
            updateView( weatherInfo );
        }
    }
}
