/*
 * Supplies the 2x2 widget layout to the shared abstract weather widget provider.
 */
package com.belronor.android.weather.weatherwidget;

import com.belronor.android.weather.R;

public class WSIWeatherWidget2x2 extends WSIAbstractWeatherWidget {

	@Override
	protected int getWidgetLayoutResId() {
		return R.layout.weather_widget_2x2_layout;
	}
}
