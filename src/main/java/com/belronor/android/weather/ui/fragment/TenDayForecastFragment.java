/*
 * Shows the ten-day forecast bar in portrait and connects it to the tip flow for the ten-day
 * details feature. initWeatherViewAdapter builds a TenDayWeatherBarAdapter from the ten-day panel
 * skin, the minimum and maximum temperature limits, the day-of-week text, a count of 10, and the
 * navigator taken from the activity. onStart gives this fragment's dialogHelper to the shared
 * TenDayDetailsUsageTracker and reports the details feature as not in use. createDialog then
 * builds the tracker's tip dialog when the DIALOG_TIP id is requested.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.ui.viewadapter.tenday.TenDayWeatherBarAdapter;
import com.belronor.android.weather.utils.AbstractFeatureUsageTracker;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.TenDayDetailsUsageTracker;
import com.belronor.android.weather.utils.settings.WxAppSkinSettings;

public class TenDayForecastFragment extends WeatherFragment
{

	private static final String TAG = TenDayForecastFragment.class.getSimpleName();
	
	@Override
	protected WeatherViewAdapter initWeatherViewAdapter( View content )
	{
		WxAppSkinSettings skinSettings = (WxAppSkinSettings)mapApp.getSettingsAccessor().getSkinSettings();

		// The hosting activity must implement WxAppComponentsProvider, or this cast throws
		// ClassCastException.
		Navigator navigator = ( (WxAppComponentsProvider)getActivity() ).getNavigator();
		return new TenDayWeatherBarAdapter( content
			.findViewById( R.id.weather_bar_days ), skinSettings.getTenDayPanel(), skinSettings
			.getTempLimit10Min(), skinSettings.getTempLimit10Max(), skinSettings.getDayOfWeekText10Days(),
			10, navigator );
	}

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_ten_day_forecast;
	}

	@Override
	protected int getViewForBackground()
	{
		// The forecast bar itself is the view that receives the background.
		return R.id.weather_bar_days;
	}

	@Override
	protected int getRequestedOrientation()
	{
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The old helper is released before the new one is set, so the singleton drops any helper
		// held from an earlier fragment instance.
		TenDayDetailsUsageTracker.getInstance().releaseDialogHelper();
		TenDayDetailsUsageTracker.getInstance().setDialogHelper( dialogHelper );
		// Reported after the helper is set, so any tip dialog the tracker requests goes through
		// this fragment's dialogHelper.
		TenDayDetailsUsageTracker.getInstance().onFeatureNotInUse( getActivity() );
	}

	@Override
	public IApplicationScreenDetails getScreenDetails()
	{
		return ApplicationScreenDetails.TEN_DAYS_FORECAST;
	}
	
	@Override
	public Dialog createDialog( int id, Bundle args )
	{
		// The superclass result is not used; unknown ids return null.
		super.createDialog( id, args );

		Dialog dialog = null;

		switch ( id )
		{
			// id of the ten day details tip dialog
			case AbstractFeatureUsageTracker.DIALOG_TIP:
				// The tracker singleton builds the tip dialog against the current activity.
				dialog = TenDayDetailsUsageTracker.getInstance().createTipDialog( getActivity() );
				break;
			default:
				if ( WxAppConfigInfo.DEBUG )
				{
					Log.w( TAG, "createDialog: unknown dialog id = " + id );
				}
				break;
		}
		return dialog;
	}
}
