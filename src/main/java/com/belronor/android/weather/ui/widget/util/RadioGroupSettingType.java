/*
 * Links each integer setting type given in the radio-group widget's XML attribute to the options
 * it offers and to the option currently configured. RadioGroupSettings calls fromValue with the
 * attribute, getValues to build buttons, and getConfiguredOption to pick the one to check.
 */
package com.belronor.android.weather.ui.widget.util;

import android.content.Context;

import com.belronor.android.framework.settings.helpers.SpeedUnit;
import com.belronor.android.framework.settings.helpers.SweepingRadarGrid;
import com.belronor.android.framework.settings.helpers.TemperatureUnit;
import com.belronor.android.framework.settings.helpers.WeatherAlertNotificationMode;
import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

public enum RadioGroupSettingType
{
    TEMPERATURE( 0, TemperatureUnit.values() ),
    /**
     * Only these two speed units are offered, so a configured speed unit outside them leaves no
     * button checked.
     */
    SPEED( 1, new IHaveNameAndValueIds[] {
        SpeedUnit.MPH, SpeedUnit.KPH
    } ),
    STATUS_BAR_ALERT_DISPLAY( 2, WeatherAlertNotificationMode.values() ),
    SWEEPING_RADAR_GRID_TYPE( 3, SweepingRadarGrid.values() );

    private IHaveNameAndValueIds[] values;
    /**
     * Integer code that fromValue matches against the widget's type attribute.
     */
    private int value;

    public IHaveNameAndValueIds[] getValues()
    {
        return values;
    }

    private RadioGroupSettingType( int value, IHaveNameAndValueIds[] values )
    {
        this.value = value;
        this.values = values;
    }

    public IHaveNameAndValueIds getConfiguredOption( Context c )
    {
        IHaveNameAndValueIds result;

        // The application context must be a WeatherApp, otherwise the cast throws
        // ClassCastException.
        WxAppSettingsAccessor settingsAccessor = ( (WeatherApp)c.getApplicationContext() ).getSettingsAccessor();

        switch ( this )
        {

            case TEMPERATURE:
                result = settingsAccessor.getCurrentTemperatureUnits();
                break;
            case SPEED:
                result = settingsAccessor.getCurrentSpeedUnits();
                break;
            case STATUS_BAR_ALERT_DISPLAY:
                result = settingsAccessor.getWeatherAlertNotificationMode();
                break;
            case SWEEPING_RADAR_GRID_TYPE:
                result = settingsAccessor.getCurrentSweepingRadarGrid();
                break;
            default:
                throw new IllegalArgumentException( "unknown IHaveNameAndValueIds implementation" );
        }

        return result;
    }

    public static RadioGroupSettingType fromValue( int value )
    {

        // Linear scan by integer code; for example 3 returns SWEEPING_RADAR_GRID_TYPE, while -1 or
        // 4 reaches the throw below.
        for ( RadioGroupSettingType type : RadioGroupSettingType.values() )
        {
            if ( value == type.value )
            {
                return type;
            }
        }
        throw new IllegalArgumentException( "no such option available " + value );
    }
}
