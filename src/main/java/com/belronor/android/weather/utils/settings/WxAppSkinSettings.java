package com.belronor.android.weather.utils.settings;

import android.content.Context;
import android.content.res.Resources;

import com.belronor.android.framework.settings.skins.CurrentCondition;
import com.belronor.android.framework.settings.skins.HourlyContentPanel;
import com.belronor.android.framework.settings.skins.HourlyHeaderPanel;
import com.belronor.android.framework.settings.skins.Location;
import com.belronor.android.framework.settings.skins.SimpleTextView;
import com.belronor.android.framework.settings.skins.SimpleWeatherPanel;
import com.belronor.android.framework.settings.skins.TenDayDetailView;
import com.belronor.android.framework.settings.skins.TenDayPanel;
import com.belronor.android.framework.settings.skins.VideoListView;
import com.belronor.android.framework.settings.skins.WeatherTextPanel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WxAppSkinSettings extends MapSkinSettings {
	
	/**
	 * Keeps insertion order and drops duplicates, as judged by Location's equals and hashCode; it
	 * stays null until the first addDefaultLocation call.
	 */
	private Set<Location> defaultLocations;
	private SimpleTextView currentConditionTitle;
	private HourlyHeaderPanel hourlyHeaderPanel;
	private WeatherTextPanel hourlyTempPanel;
	private HourlyContentPanel hourlyContentPanel;
	private CurrentCondition currentCondition;
	private SimpleWeatherPanel weatherPanel;
	private WeatherTextPanel tempLimitMin;
	private WeatherTextPanel tempLimitMax;
	private TenDayPanel tenDayPanel;
	private TenDayDetailView tenDayDetailView;
	private WeatherTextPanel tempLimit10Min;
	private WeatherTextPanel tempLimit10Max;
	private SimpleTextView dayOfWeekText;
	private SimpleTextView dayOfWeekText10Days;
	private SimpleTextView dayOfWeekText10DayDetailView;
	private VideoListView videoListView;
	
	/**
	 * Stays 0 when no color is set.
	 */
	private int localLayerColor;
	/**
	 * Null (shown) until the parser sets it. It has no initializer: the base constructor parses,
	 * and an initializer would run after that and overwrite the parsed value.
	 */
	private Boolean displayCopyright;

	public WxAppSkinSettings(int id, Context context) throws Resources.NotFoundException {
		// This body only forwards to the base, so the declared Resources.NotFoundException can
		// only come from the base constructor.
		super(id, context);
	}

	public List<Location> getDefaultLocations() {
		// Each call returns a new list in insertion order, so callers that change it leave the
		// stored set alone. When no location was added, the result is null, not an empty list.
		return (defaultLocations == null) ? null : new ArrayList<Location>(defaultLocations);
	}

	/**
	 * Returns null both when no location was added and when the set is empty. For example, adding
	 * locations with zips z1 and z2, then z1's location again, leaves two entries and yields [z1,
	 * z2].
	 */
	public String[] getDefaultLocationsZipCodes(){
		String[] res = null;
		if (defaultLocations != null && !defaultLocations.isEmpty()){
			res = new String[defaultLocations.size()];
			int i=0;
			for(Location loc : defaultLocations){
				res[i] = loc.getZipCode();
				i++;
			}
		}
		return res;
	}

	public CurrentCondition getCurrentCondition() {
		return currentCondition;
	}

	public SimpleWeatherPanel getWeatherPanel(){
		return weatherPanel;
	}

	public WeatherTextPanel getTempLimitMin() {
		return tempLimitMin;
	}

	public WeatherTextPanel getTempLimitMax() {
		return tempLimitMax;
	}
	
	public WeatherTextPanel getTempLimit10Min() {
		return tempLimit10Min;
	}
	
	public WeatherTextPanel getTempLimit10Max() {
		return tempLimit10Max;
	}
	
	public TenDayPanel getTenDayPanel() {
		return tenDayPanel;
	}

	public TenDayDetailView getTenDayDetailView() {
		return tenDayDetailView;
	}

	public SimpleTextView getDayOfWeekText() {
		return dayOfWeekText;
	}

	public SimpleTextView getDayOfWeekText10Days() {
		return dayOfWeekText10Days;
	}

	public SimpleTextView getDayOfWeekText10DayDetailView() {
		return dayOfWeekText10DayDetailView;
	}

	public SimpleTextView getCurrentConditionTitle() {
		return currentConditionTitle;
	}
	
	public HourlyContentPanel getHourlyContentPanel() {
		return hourlyContentPanel;
	}
	
	public HourlyHeaderPanel getHourlyHeaderPanel() {
		return hourlyHeaderPanel;
	}
	
	public WeatherTextPanel getHourlyTempPanel() {
		return hourlyTempPanel;
	}

	public VideoListView getVideoListView() {
		return videoListView;
	}

	public int getLocalLayerColor() {
		return localLayerColor;
	}

	public boolean isDisplayCopyright() {
		return displayCopyright == null || displayCopyright;
	}

	/**
	 * The field is a Boolean rather than a boolean, so it can tell an explicit false apart from a
	 * value that was never set.
	 */
	void setDisplayCopyright(boolean displayCopyright) {
		this.displayCopyright = displayCopyright;
	}

	/**
	 * Package-private, like every setter below, so only code in this package can change these
	 * values.
	 */
	void setCurrentCondition(CurrentCondition currentCondition) {
		this.currentCondition = currentCondition;
	}

	void setWeatherPanel(SimpleWeatherPanel weatherPanel){
		this.weatherPanel = weatherPanel;
	}

	void setTempLimitMin(WeatherTextPanel tempLimitMin) {
		this.tempLimitMin = tempLimitMin;
	}

	void setTempLimitMax(WeatherTextPanel tempLimitMax) {
		this.tempLimitMax = tempLimitMax;
	}
	
	void setTempLimit10Min(WeatherTextPanel tempLimit10Min) {
		this.tempLimit10Min = tempLimit10Min;
	}
	
	void setTempLimit10Max(WeatherTextPanel tempLimit10Max) {
		this.tempLimit10Max = tempLimit10Max;
	}
	
	void setTenDayPanel(TenDayPanel tenDayPanel) {
		this.tenDayPanel = tenDayPanel;
	}

	void setTenDayDetailView(TenDayDetailView tenDayDetailView) {
		this.tenDayDetailView = tenDayDetailView;
	}

	void setDayOfWeekText(SimpleTextView dayOfWeekText) {
		this.dayOfWeekText = dayOfWeekText;
	}

	void setDayOfWeekText10Days(SimpleTextView dayOfWeekText10Days) {
		this.dayOfWeekText10Days = dayOfWeekText10Days;
	}

	void setDayOfWeekText10DayDetailView(
			SimpleTextView dayOfWeekText10DayDetailView) {
		this.dayOfWeekText10DayDetailView = dayOfWeekText10DayDetailView;
	}
	
	void setCurrentConditionTitle(SimpleTextView currentConditionTitle) {
		this.currentConditionTitle = currentConditionTitle;
	}

	void setHourlyContentPanel(HourlyContentPanel hourlyContentPanel) {
		this.hourlyContentPanel = hourlyContentPanel;
	}
	
	void setHourlyHeaderPanel(HourlyHeaderPanel hourlyHeaderPanel) {
		this.hourlyHeaderPanel = hourlyHeaderPanel;
	}
	
	void setHourlyTempPanel(WeatherTextPanel hourlyTempPanel) {
		this.hourlyTempPanel = hourlyTempPanel;
	}

	void setVideoListView(VideoListView videoListView) {
		this.videoListView = videoListView;
	}

	void setLocalLayerColor(int localLayerColor) {
		this.localLayerColor = localLayerColor;
	}

	/**
	 * The set is created lazily, so getters report null until this first runs; a duplicate
	 * location is silently dropped.
	 */
	void addDefaultLocation(Location defaultLocation) {
		if (defaultLocations == null){
			defaultLocations = new LinkedHashSet<Location>();
		}
		defaultLocations.add(defaultLocation);
	}

	@Override
	protected MapSkinParser createSkinParser(){
		return new WxAppSkinParser(this);
	}
}
