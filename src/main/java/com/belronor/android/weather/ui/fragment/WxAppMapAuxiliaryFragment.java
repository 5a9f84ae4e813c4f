/*
 * Hosts the weather map screen: it centres the map on the current location, drives the compass,
 * legend, looping and past/future layer controls, and shows a timed poll alert when active polls
 * exist. onCreate and onDestroy pair the config-override listener, and onStart and onStop pair the
 * sensor, location and poll listeners and the visibility of the map content. The base class calls
 * onPreMapViewInit and onInitMapView, which find the control views in mapFragmentContent; the
 * later update methods assume those views are already set. The inner mediator keeps the past and
 * future toggles mutually exclusive and writes the chosen display mode to the settings.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.controlls.polls.PollsNotificationDialogView;
import com.belronor.android.framework.ui.overlay.compass.WSICompassOverlay;
import com.belronor.android.framework.ui.settings.WxAppUISettings;
import com.belronor.android.framework.ui.utils.DateTimeHelper;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.wxdata.controller.helpers.LocationChangeListener;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataHolder;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.controller.polls.PollsNotificationListener;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.framework.wxdata.weather.WeatherInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAuxiliaryFragment;
import com.belronor.android.weather.ui.SettingsScreen;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapter;
import com.belronor.android.weather.ui.viewadapter.WeatherViewAdapterHolder;
import com.belronor.android.weather.ui.viewadapter.weatherbar.MapWeatherBarAdapter;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;
import com.belronor.android.weather.utils.settings.WxAppSkinSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WxAppMapAuxiliaryFragment extends MapAuxiliaryFragment
		implements WxAppConfigurationManager.OverrideConfigUpdateListener,
		LocationChangeListener,
		WeatherViewAdapterHolder,
		PollsNotificationListener {
	
	/**
	 * Dialog id used with dialogHelper; createDialog builds this dialog and showedDialog schedules
	 * its removal when this id comes back.
	 */
	private static final int QUESTION_OF_THE_DAY_ALERT = 256;

	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper;
	 * onPollsUpdated relies on it to show the poll alert.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Values stored under the legend preference key; a value that is neither leaves the toggle and
	 * image as they were.
	 */
	private static final int MAP_LEGEND_HIDE = 0;
	private static final int MAP_LEGEND_SHOW = 1;

	/**
	 * Seeded in onCreate, so the first layoutForScreenOrientation call with an unchanged
	 * orientation changes nothing.
	 */
	private int previousOrientation;

	/**
	 * Set from the host activity in onAttach; the cast fails if the activity does not implement
	 * the interface, and onStart and onStop call it unguarded.
	 */
	private WeatherFragmentAppearanceListener appearanceListener;
	private WeatherViewAdapter weatherViewAdapter;
	protected WeatherInfo weatherData;

	/**
	 * Stops onStart from registering the compass twice and onStop from unregistering a listener
	 * that was never added.
	 */
	private boolean areSensorListenersRegistered;

	private WSICompassOverlay compassOverlay;
	private View weatherBar;
	private ToggleButton loopingToggle;
	private ToggleButton legendButton;
	private ToggleButton pastDisplayModeToggle;
	private ToggleButton futureDisplayModeToggle;

	private ImageView legendImage;
	private TextView currentTileTimeText;
	/**
	 * Last location the map was centred on; setMapLocation skips a repeat of it, and the location
	 * bar click clears it to force re-centring.
	 */
	private Location lastLocation;
	/**
	 * Reused output buffer for projecting the target GeoPoint to screen pixels in setMapLocation.
	 */
	private Point mapCenter = new Point();

	/**
	 * Settings button shown only in landscape; layoutForScreenOrientation swaps it with the
	 * weather bar.
	 */
	private View landscapeSettings;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement WeatherFragmentAppearanceListener, or this cast throws
		// ClassCastException at attach time.
		appearanceListener = (WeatherFragmentAppearanceListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		appearanceListener = null;
	}
	
	@Override
	protected void onFirstTimeAppeared() {
		super.onFirstTimeAppeared();
		// The alert needs three things: the setting on, a provider present and more than zero
		// active polls.
		if (getWeatherApp().getSettingsAccessor().showPollNotificationAlert()) {
			PollsDataProvider pollsDataProvider = getWeatherApp().getDataLayerAccessor().getPollsDataProvider();
			if(pollsDataProvider != null && pollsDataProvider.getPollsDataHolder().getActivePolls() > 0)
				dialogHelper.showDialog(QUESTION_OF_THE_DAY_ALERT);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Unregistered in onDestroy; onAppConfigUpdated restarts geo-feature polling while the
		// fragment is registered.
		getWxAppConfigurationManager().registerOverrideConfigListener(this);
		
		previousOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected void onInitMapView() {
		super.onInitMapView();
		setDefaultZoomLevel();
		initLocationBar();
		initLegendToggle();
		initLoopingToggle();
		initPastFutureButtons();
		currentTileTimeText = (TextView) mapFragmentContent.findViewById(R.id.current_time_lable);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The map content is toggled by hand here as well as in onStart and onStop; the null check
		// covers calls made before the content exists.
		if (mapFragmentContent != null)
			mapFragmentContent.setVisibility(hidden ? View.GONE : View.VISIBLE);

		super.onHiddenChanged(hidden);
	}
	
	@Override
	protected int getZoomControllsViewGroupId() {
		return R.id.zoom_controls;
	}

	private void setDefaultZoomLevel() {
		// Reset on every re-centre; setMapLocation calls it before projecting, so the on-screen
		// test uses this zoom and not the user's last zoom.
		mapView.zoomToSpan(2000000, 2000000);
	}

	private void initLocationBar(){
		View v = getActivity().findViewById(R.id.location_bar);
		// The location bar is looked up in the activity, not in mapFragmentContent, so it must
		// already be in the activity's layout.
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lastLocation = null;//prevent ignoring setting of the same location cause user can scroll map from this location
				setMapLocation(getWxAppComponentsProvider()
						.getLocationManager().getCurrentLocation());
			}
		});
	}
	
	private void setMapLocation(Location location) {
		// A null location always passes and falls back to the fixed default point; a non-null one
		// equal to lastLocation is ignored.
		if (location == null || !location.equals(lastLocation)) {
			lastLocation = location;
			GeoPoint point;
			if (null != location) {
				// GeoPoint takes integer microdegrees, so a latitude of 12.5 becomes 12500000; the
				// cast truncates toward zero.
				int lat = (int) (location.getLatitude() * 1E6);
				int lon = (int) (location.getLongitude() * 1E6);
				point = new GeoPoint(lat, lon);
			} else {
				point = new GeoPoint(42360000, -71060000);
			}

			// check if initial layout phase is completed: if not - just set center immediately without animation,
			// cause during layout phase animateTo method call has no any effect cause amount of map scrolling during
			// animation is calculated according to map size, which is equal 0 during layout phase

			setDefaultZoomLevel();

			// toPixels writes the target's pixel position into mapCenter at the zoom that was just
			// set.
			mapView.getProjection().toPixels(point, mapCenter);

			// Animation is used only when tiles are initialised and the target pixel lies inside
			// the view's width and height; a target off screen or before layout makes the map jump
			// with setCenter.
			if(isTileControllerInitialized() && mapCenter.x >= 0 && mapCenter.y >= 0 && mapCenter.x <= mapView.getWidth() && mapCenter.y <= mapView.getHeight())
				mapView.animateTo(point);
			else
				mapView.setCenter(point);
		}
	}

	private void initLegendToggle() {
		legendImage = (ImageView) mapFragmentContent.findViewById(R.id.legend_image);
		legendButton = (ToggleButton) mapFragmentContent.findViewById(R.id.legend_button);
		// The listener only changes the image's visibility; the persisted state is written later
		// by saveLegendToggleState in onStop.
		legendButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				legendImage.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	
	private void updateLegendToggle() {
		MapSettingsAccessor sa = mapApp.getSettingsAccessor();
		// For a layer without a legend, both the button and the image are hidden and the saved
		// preference is left untouched.
		if(!sa.checkCurrentLayerHasLegend()) {
			// Not supported
			legendButton.setVisibility(View.INVISIBLE);
			legendImage.setVisibility(View.INVISIBLE);
		} else {
			// Set the correct value from the previous visit to the screen
			legendButton.setVisibility(View.VISIBLE);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// With no stored value the default is MAP_LEGEND_SHOW, so a first visit checks the
			// toggle and shows the image.
			int legendVisibility = sp.getInt(getResources().getString(R.string.map_legend_toggle_prefs_key), MAP_LEGEND_SHOW);
			
			// Set the correct image
			int legendImageResId = sa.getLegendImageResourceIdForCurrentLayer();
			// -1 from the accessor means no legend image, and resource id 0 clears the ImageView.
			if(legendImageResId != -1) {
				legendImage.setImageResource(legendImageResId);				
			} else {
				legendImage.setImageResource(0);
			}
			// setChecked fires the checked listener only when the state actually changes, so the
			// visibility is also set explicitly here.
			switch(legendVisibility) {
				case MAP_LEGEND_HIDE:
					legendButton.setChecked(false);
					legendImage.setVisibility(View.INVISIBLE);
					break;
				case MAP_LEGEND_SHOW:
					legendButton.setChecked(true);
					legendImage.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	private void saveLegendToggleState() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		// Save the state of the legend toggle into preferences
		editor.putInt(getResources().getString(R.string.map_legend_toggle_prefs_key), (legendButton.isChecked() ? MAP_LEGEND_SHOW : MAP_LEGEND_HIDE));
		// commit writes synchronously, so the state is stored before the listeners are torn down
		// in onStop.
		editor.commit();
	}
	
	@Override
	public void onStart() {
		// The compass overlay is the sensor and location listener here, so
		// initOverlaysAndZoomController must already have created it.
		registerSensorListeners();
		getWxAppComponentsProvider().getLocationManager().registerCurrentLocationChangeListener(this, true);
		getWxAppComponentsProvider().getLocationManager().registerCurrentLocationChangeListener(compassOverlay, true);
		mapFragmentContent.setVisibility(View.VISIBLE);
		super.onStart();
		// The appearance callback and layout fix-up run after super.onStart, once the base map
		// setup has run.
		appearanceListener.onWeatherFragmentAppeared(this);
		// Covers a rotation that happened while the fragment was stopped, since
		// onConfigurationChanged would not have updated the layout.
		layoutForScreenOrientation(getResources().getConfiguration().orientation);
		updateMapControlls();
		
		// Unregistered in onStop, so poll updates reach this fragment only while it is started.
		getWeatherApp().getDataLayerAccessor().getPollsDataProvider().registerPollsNotificationListener(this);
	}
	
	@Override
	public IApplicationScreenDetails getScreenDetails() {
		return ApplicationScreenDetails.MAP;
	}

	@Override
	public void onStop() {
		super.onStop();
		appearanceListener.onWeatherFragmentDisappeared(this);
		mapFragmentContent.setVisibility(View.GONE);
		// Unchecking fires the looping listener when the toggle was on, which turns looping off
		// through updateTileLayerMode(false).
		loopingToggle.setChecked(false);
		// Saved before unregistering so the legend state comes back on the next
		// updateLegendToggle.
		saveLegendToggleState();
		unregisterSensorListeners();
		getWxAppComponentsProvider().getLocationManager().unregisterCurrentLocationChangeListener(this);
		getWxAppComponentsProvider().getLocationManager().unregisterCurrentLocationChangeListener(compassOverlay);
		
		getWeatherApp().getDataLayerAccessor().getPollsDataProvider().unRegisterPollsNotificationListener(this);
	}
	
	@Override
	protected void generateContentLayoutParams(){
		super.generateContentLayoutParams();
		// Positions the map content below the top control bar in the RelativeLayout.
		layoutParams.addRule(RelativeLayout.BELOW, R.id.top_controll_bar);
	}
	
	@Override
	public void onDestroy() {
		// Balances the registration in onCreate before the base class tears down.
		getWxAppConfigurationManager().unregisterOverrideConfigListener(this);
		
		super.onDestroy();
	}

	@Override
	protected void initOverlaysAndZoomController() {
		super.initOverlaysAndZoomController();
		// The overlay is built only once and reused when overlays are set up again, so its
		// registrations in onStart keep referring to one object.
		if (null == compassOverlay)
			compassOverlay = new WSICompassOverlay(mapView,
				getWeatherApp().getSettingsAccessor(),
				getWeatherApp().getDataLayerAccessor().getLocationManager());
		addManagableOverlay(compassOverlay);
	}

	@Override
	public void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor) {
		initGeoFeaturesPolling();
	}
	
	private void registerSensorListeners() {
		if (!areSensorListenersRegistered) {
			final SensorManager sensorManager = (SensorManager) getActivity()
					.getSystemService(Context.SENSOR_SERVICE);
			// Only the first orientation sensor is used; an empty list is logged and the compass
			// then gets no sensor updates.
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if (sensors.isEmpty()) {
				Log.e(getClass().getSimpleName(),
						"register sensor listeners: no sensors available");
			} else {
				final boolean subscription = sensorManager.registerListener(compassOverlay,
						sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				// On a failed registration the flag stays false, so the next onStart tries again.
				if (subscription)
					areSensorListenersRegistered = true;
				else
					Log.e(getClass().getSimpleName(),
							"register sensor listeners: subscription = " + subscription);
			}
		}
	}
	
	private void unregisterSensorListeners() {
		if (areSensorListenersRegistered) {
			final SensorManager sensorManager = (SensorManager) getActivity()
					.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(compassOverlay);
			areSensorListenersRegistered = false;
		}
	}

	/**
	 * Called from onStart so that each control matches the current layer's capabilities every time
	 * the screen appears.
	 */
	private void updateMapControlls() {
		updateLegendToggle();
		updateLoopingButton();
		updatePastFutureButtons();
	}

	private void initLoopingToggle() {
		loopingToggle = (ToggleButton) mapFragmentContent.findViewById(R.id.looping_button);
		loopingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every checked-state change, from the user or from setChecked, is forwarded to
				// the tile layer mode.
				updateTileLayerMode(isChecked);
			}
		});
	}
	
	private void initPastFutureButtons() {
		final MapSettingsAccessor sa = mapApp.getSettingsAccessor();
		// The toggle fields are assigned only on this branch; updatePastFutureButtons repeats the
		// same check before touching them.
		if (sa.isFutureModeSupported()) {
			pastDisplayModeToggle = (ToggleButton)mapFragmentContent.findViewById(R.id.layer_display_mode_past);
			futureDisplayModeToggle = (ToggleButton)mapFragmentContent.findViewById(R.id.layer_display_mode_future);
			
			// One mediator is shared by both listeners, so a change to either toggle goes through
			// the same exclusivity logic.
			final LayerDisplayModeBtnsMediator toggleBtnsMediator = new LayerDisplayModeBtnsMediator(pastDisplayModeToggle, futureDisplayModeToggle);
			pastDisplayModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						toggleBtnsMediator.pastDisplayModeToggleChecked();						
					else
						toggleBtnsMediator.pastDisplayModeToggleUnchecked();						
				}
			});
			futureDisplayModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						toggleBtnsMediator.futureDisplayModeToggleChecked();
					else
						toggleBtnsMediator.futureDisplayModeToggleUnchecked();				
				}
			});
		} else {
			// Without future mode the layer is fixed to PAST and the buttons never appear.
			sa.setCurrentLayerDisplayMode(LayerDisplayMode.PAST);
			hidePastFutureButtons();
		}
	}
	
	private void hidePastFutureButtons() {
		mapFragmentContent.findViewById(R.id.layer_display_mode_past).setVisibility(
				View.GONE);
		mapFragmentContent.findViewById(R.id.layer_display_mode_future)
				.setVisibility(View.GONE);		
	}
	
	private void showPastFutureButtons() {
		mapFragmentContent.findViewById(R.id.layer_display_mode_past).setVisibility(
				View.VISIBLE);
		mapFragmentContent.findViewById(R.id.layer_display_mode_future)
				.setVisibility(View.VISIBLE);
	}
	
	private void updateLoopingButton() {
		final MapSettingsAccessor sa = mapApp.getSettingsAccessor();
		// Always starts with looping off, so a layer change on return never resumes looping on its
		// own.
		loopingToggle.setChecked(false);
		if (sa.checkCurrentLayerSupportsLooping())
			loopingToggle.setVisibility(View.VISIBLE);
		else {
			// Looping not supported.
			loopingToggle.setChecked(false);
			loopingToggle.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updatePastFutureButtons() {
		final MapSettingsAccessor sa = mapApp.getSettingsAccessor();
		if (sa.isFutureModeSupported()) {
			showPastFutureButtons();
			if (sa.checkCurrentLayerSupportsFutureMode()) {
				// setChecked(true) on the matching toggle makes the mediator uncheck the other one
				// and store the mode; if it is already checked, no callback fires.
				switch (sa.getCurrentLayerDisplayMode()) {
				case PAST:
					pastDisplayModeToggle.setChecked(true);
					break;
				case FUTURE:
					futureDisplayModeToggle.setChecked(true);
					break;
				}
			}
			else {
				// A layer without future support is forced to PAST through the mediator, and both
				// buttons are then hidden.
				pastDisplayModeToggle.setChecked(true);
				hidePastFutureButtons();				
			}				
		}
	}
	
	@Override
	public void onCurrentTileTimeChanged(long time) {
		super.onCurrentTileTimeChanged(time);
		// getActivity is needed to choose the pattern, so nothing is written while the fragment is
		// not added.
		if (isAdded()) {
			// A time of 0 means no tile time and shows the placeholder string instead of a
			// formatted date.
			if (time != 0){
			// DateTimeHelper picks between the two pattern resources, the second being the h24
			// variant, using the activity's settings.
			SimpleDateFormat formatter = new SimpleDateFormat(DateTimeHelper.chooseFormat(
					R.string.map_tile_timestamp_pattern,
					R.string.map_tile_timestamp_pattern_h24, getActivity()));
			currentTileTimeText.setText(formatter.format(new Date(time)));
			}
			else{
				currentTileTimeText.setText(R.string.no_current_time_text);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only on the first creation, while the content is still null, is the activity's payload
		// stub made visible, before the base class builds its view.
		if(mapFragmentContent == null)
			getActivity().findViewById(R.id.map_payload_stub).setVisibility(View.VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected View doCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = super.doCreateView(inflater, container, savedInstanceState);
		// mapFragmentContent is expected to be set by super.doCreateView, since the settings
		// button is looked up inside it.
		initLandscapeSettings(mapFragmentContent);		
		return v;
	}

	@Override
	protected void onPreMapViewInit() {
		// Keeps the content hidden if view setup runs while the fragment is detached.
		if (isDetached()) {
			mapFragmentContent.setVisibility(View.GONE);
		}
		// The adapter must exist before the base init continues, because onWeatherDataUpdated
		// calls getWeatherViewAdapter without a null check.
		weatherViewAdapter = initWeatherViewAdapter(mapFragmentContent);
		super.onPreMapViewInit();
	}
	
	@Override
	protected int getMapFragmentContentViewId() {
		return R.id.map_fragment_content;
	}

	private void initLandscapeSettings(View content) {
		landscapeSettings = content.findViewById(R.id.settings_button);
		landscapeSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), SettingsScreen.class));
			}
		});
	}
	
	/**
	 * @param content
	 *            - content root view
	 * @return instance of {@link WeatherViewAdapter}
	 */
	private WeatherViewAdapter initWeatherViewAdapter(View content) {
		// Keeps weatherBar so layoutForScreenOrientation can hide it in landscape; the skin
		// settings supply the bar's texts and limits.
		weatherBar = content.findViewById(R.id.weather_bar);
		WxAppSkinSettings wSettings = getWeatherApp().getSettingsAccessor()
				.getSkinSettings();

		Navigator wxNavigator = ((WxAppComponentsProvider) getActivity())
				.getNavigator();

		return new MapWeatherBarAdapter(
				weatherBar, wSettings.getCurrentCondition(),
				wSettings.getCurrentConditionTitle(), wSettings.getWeatherPanel(),
				wSettings.getTempLimitMin(), wSettings.getTempLimitMax(),
				wSettings.getDayOfWeekText(), 10, wxNavigator);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The orientation comparison inside skips the work when the orientation has not changed.
		layoutForScreenOrientation(newConfig.orientation);
	}

	@Override
	public void onCurrentLocationChanged(Location location) {
		// Location manager callbacks go straight to setMapLocation, which ignores a repeat of the
		// last location.
		setMapLocation(location);
	}

	@Override
	public void onMobileLocationPreGet(boolean isMobileSelected) {	
	}

	@Override
	public void onMobileLocationFailedObtain(boolean isMobileSelected) {	
	}

	@Override
	public void onMobileLocationObtained(boolean isMobileSelected) {
	}

	@Override
	public void onHomeLocationChanged() {
	}

	@Override
	public WeatherViewAdapter getWeatherViewAdapter() {
		return weatherViewAdapter;
	}

	@Override
	public void onWeatherDataUpdated(WeatherInfo weatherData) {
		
		if (WxAppConfigInfo.DEBUG)
			Log.d(this.getClass().getSimpleName(), "onWeatherDataUpdated");

		// Stored on the protected field and passed to the adapter, which exists only after
		// onPreMapViewInit has run.
		this.weatherData = weatherData;

		getWeatherViewAdapter().update(weatherData);
	}

	private void layoutForScreenOrientation(int screenOrientation) {		
		// For example, going from portrait to landscape hides the weather bar and shows the
		// settings button; an orientation other than these two changes no view but is still
		// recorded.
		if (previousOrientation != screenOrientation) {
			switch (screenOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (WxAppConfigInfo.DEBUG)
					Log.d(this.getClass().getSimpleName(),
							"onConfigurationChanged: ORIENTATION_PORTRAIT");
				weatherBar.setVisibility(View.VISIBLE);
				landscapeSettings.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (WxAppConfigInfo.DEBUG)
					Log.d(this.getClass().getSimpleName(),
							"onConfigurationChanged: ORIENTATION_LANDSCAPE");
				weatherBar.setVisibility(View.GONE);
				landscapeSettings.setVisibility(View.VISIBLE);
				break;
			}
			previousOrientation = screenOrientation;
		}
	}

	/**
	 * componentsProvider and mapApp come from the base class; these helpers only narrow or cast
	 * them, so a mapApp that is not a WeatherApp fails at the cast.
	 */
	private WxAppComponentsProvider getWxAppComponentsProvider() {		
		return componentsProvider;
	}
	
	private WxAppConfigurationManager getWxAppConfigurationManager(){
		return componentsProvider.getConfigManager();
	}
	
	private WeatherApp getWeatherApp(){
		return (WeatherApp)mapApp;
	}
	
	@Override
	public void onPollsUpdated(PollsDataHolder dataHolder) {	
		if(((WxAppSettingsAccessor)mapApp.getSettingsAccessor()).showPollNotificationAlert()) {
			final PollsDataProvider pollsDataProvider = getWeatherApp().getDataLayerAccessor().getPollsDataProvider();
		
			// The alert shows only for new active polls while the fragment is resumed, and only
			// when the count is above zero.
			if(pollsDataProvider.hasNewActivePolls(dataHolder) && isResumed() && dataHolder.getActivePolls() > 0)
				uiHandler.post(new Runnable(){

					@Override
					public void run() {
						dialogHelper.showDialog(QUESTION_OF_THE_DAY_ALERT);					
					}
				
				});		
		}
	}

	@Override
	public void onPollsUpdateFailed() { }

	@Override
	public void onPollsPreUpdate() { }
	
	@Override
	public Dialog createDialog(int id, Bundle args) {
		Dialog dialog;

		// Only the poll alert id is built here; any other id is logged in debug builds and passed
		// to the base class.
		switch (id) {
		case QUESTION_OF_THE_DAY_ALERT:
			dialog = createQuestionOfTheDayAlert();			
			break;
		default:
			if(WxAppConfigInfo.DEBUG)
				Log.w(TAG, "createDialog: unknown id  = " + id);
			dialog = super.createDialog(id, args);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void showedDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case QUESTION_OF_THE_DAY_ALERT:
			// One-shot timer: after 5000 ms it removes the alert and cancels itself, which ends
			// its thread.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(dialogHelper != null)
						dialogHelper.removeDialog(QUESTION_OF_THE_DAY_ALERT);
					t.cancel();
				}
			}, 5000);
			break;		
		default:
			if(WxAppConfigInfo.DEBUG)
				Log.w(TAG, "showedDialog: unknown id  = " + id);
			super.showedDialog(id, dialog, args);			
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private Dialog createQuestionOfTheDayAlert() {	
		Dialog dialog  = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the alert closes only through its close button, the timer or
        // navigation.
        dialog.setCancelable(false);
        // A transparent window background leaves only the custom view visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        
        final PollsNotificationDialogView dialogView = new PollsNotificationDialogView(this.getActivity());   
        
        // The badge shows the active poll count at the moment the dialog is built.
        dialogView.setBadgeNumber(getWeatherApp().getDataLayerAccessor().getPollsDataProvider().getPollsDataHolder().getActivePolls());
        
        dialogView.setCloseButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.removeDialog(QUESTION_OF_THE_DAY_ALERT);
			}
		});
        
        // The view button navigates through the activity's Navigator, so the activity must
        // implement WxAppComponentsProvider.
        dialogView.setViewButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WxAppComponentsProvider)getActivity()).getNavigator().navigateTo(16);
			}
		});        
        
        dialog.setContentView(dialogView);
		
		return dialog;
	}
	
	
	/**
	 * Keeps exactly one of the two toggles checked. For example, unchecking a checked past toggle
	 * checks future, whose listener calls enableFutureDisplayMode, which unchecks past (already
	 * off, so no callback) and stores FUTURE.
	 */
	private class LayerDisplayModeBtnsMediator {
		/**
		 * Read once when the mediator is built; both enable methods store the chosen mode through
		 * it.
		 */
		private WxAppUISettings settings = getWeatherApp().getSettingsAccessor(); 
		private ToggleButton pastDisplayModeToggleBtn;
		private ToggleButton futureDisplayModeToggleBtn;
		public LayerDisplayModeBtnsMediator(ToggleButton pastDisplayModeToggleBtn, ToggleButton futureDisplayModeToggleBtn) {
			this.pastDisplayModeToggleBtn = pastDisplayModeToggleBtn;
			this.futureDisplayModeToggleBtn = futureDisplayModeToggleBtn;
		}
		
		public void pastDisplayModeToggleChecked() {
			enablePastDisplayMode();
		}
		
		/**
		 * Unchecking one toggle checks the other, so the user can never leave both off.
		 */
		public void pastDisplayModeToggleUnchecked() {
			futureDisplayModeToggleBtn.setChecked(true);
		}
		
		public void futureDisplayModeToggleChecked() {
			enableFutureDisplayMode();
		}

		public void futureDisplayModeToggleUnchecked() {					
			pastDisplayModeToggle.setChecked(true);
		}

		private void enableFutureDisplayMode() {
			pastDisplayModeToggleBtn.setChecked(false);		
			settings.setCurrentLayerDisplayMode(LayerDisplayMode.FUTURE);
			// Tile times are reloaded only after the tile controller is ready; before that, only
			// the setting is stored.
			if(isTileControllerInitialized())
				updateLayerTileTimeDisplayModeFromSettings();
		}

		private void enablePastDisplayMode() {
			futureDisplayModeToggleBtn.setChecked(false);
			settings.setCurrentLayerDisplayMode(LayerDisplayMode.PAST);
			if(isTileControllerInitialized())
				updateLayerTileTimeDisplayModeFromSettings();
		}
	}
}
