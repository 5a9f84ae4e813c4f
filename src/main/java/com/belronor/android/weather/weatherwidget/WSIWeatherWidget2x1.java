/*
 * Supplies the 2x1 widget layout to the shared abstract weather widget provider.
 */
package com.belronor.android.weather.weatherwidget;

import com.belronor.android.weather.R;

public class WSIWeatherWidget2x1 extends WSIAbstractWeatherWidget {

	@Override
	protected int getWidgetLayoutResId() {
		return R.layout.weather_widget_2x1_layout;
	}
	
}
