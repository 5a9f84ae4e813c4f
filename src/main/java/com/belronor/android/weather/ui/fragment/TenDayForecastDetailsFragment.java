/*
 * Shows the detailed ten-day forecast bar in portrait, with its own enter and exit animations.
 * initWeatherViewAdapter builds a TenDayWeatherDetailsBarAdapter from the skin's detail-view and
 * day-of-week settings, a count of 10 and the navigator. On each start the fragment reports the
 * details feature as in use and, if the arguments carry a pending day, tells the adapter to show
 * that day.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.ui.viewadapter.tenday.TenDayWeatherDetailsBarAdapter;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.TenDayDetailsUsageTracker;
import com.belronor.android.weather.utils.settings.WxAppSkinSettings;

public class TenDayForecastDetailsFragment extends WeatherFragment
{

	/**
	 * Marks the arguments as having no pending day to show.
	 */
	private static final int INVALID_DAY_NUMBER = -1;

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_ten_day_forecast_details;
	}

	@Override
	protected WeatherViewAdapter initWeatherViewAdapter( View content )
	{
		WxAppSkinSettings skinSettings = (WxAppSkinSettings)mapApp.getSettingsAccessor().getSkinSettings();
		return new TenDayWeatherDetailsBarAdapter( content
			.findViewById( R.id.ten_day_weather_details_bar ), skinSettings.getTenDayDetailView(), skinSettings
			.getDayOfWeekText10DayDetailView(), 10, componentsProvider
			.getNavigator() );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Counterpart to onFeatureNotInUse, which the ten-day list fragment calls on its own
		// start.
		TenDayDetailsUsageTracker.getInstance().onFeatureIsInUse( getActivity() );
		Bundle args = getArguments();
		// The arguments must be set before start; when the key is absent, Bundle.getInt returns 0,
		// which is taken as a day to show.
		int day = args.getInt( "ten_day_details_day_number" );
		if ( day != INVALID_DAY_NUMBER )
		{
			// consume the requested day so it is shown only once
			args.putInt( "ten_day_details_day_number", INVALID_DAY_NUMBER );
			getWeatherViewAdapter().setDayToShow( day );
		}
	}

	@Override
	public int getExitAnimation()
	{
		return R.anim.ten_day_details_disappear;
	}

	@Override
	public int getEnterAnimation()
	{
		return R.anim.ten_day_details_appear;
	}

	@Override
	protected int getRequestedOrientation()
	{
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	public IApplicationScreenDetails getScreenDetails()
	{
		// The raw name is set only once on the shared constant and then reused on later calls.
		if ( !ApplicationScreenDetails.TEN_DAYS_DETAIL.isScreenRawNameSet() )
		{
			ApplicationScreenDetails.TEN_DAYS_DETAIL.setScreenRawName( "10-Day Details" );
		}
		return ApplicationScreenDetails.TEN_DAYS_DETAIL;
	}

	@Override
	public TenDayWeatherDetailsBarAdapter getWeatherViewAdapter()
	{
		// The narrowed type relies on initWeatherViewAdapter above creating a
		// TenDayWeatherDetailsBarAdapter.
		return (TenDayWeatherDetailsBarAdapter)super.getWeatherViewAdapter();
	}

}
