package com.belronor.android.weather.utils;

import android.content.Context;

import com.belronor.android.weather.R;

/**
 * Class for tracking usage of feature of tapping a day on 10-day forecast (tap day of this list to open
 * 10-day details screen).
 *
 */
public class TenDayDetailsUsageTracker extends AbstractFeatureUsageTracker {
    
    /**
     * Created lazily by getInstance(). freeInstance() clears it so the next getInstance() call
     * creates a new tracker.
     */
    public static TenDayDetailsUsageTracker instance;
    
    public static TenDayDetailsUsageTracker getInstance() {
        if(instance == null) {
            instance = new TenDayDetailsUsageTracker();
        }//if
        return instance;
    }//getInstance()
    
    public static void freeInstance() {
        instance = null;
    }//freeInstance()
    
    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.android_feature_tip_header);
    }//getTitle()

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.android_feature_tip_message_10_day_details);
    }//getMessage()

    @Override
    protected String getTrackingPreferenceKey(Context appContext) {
        // The preference key comes from a string resource, so every instance reads and writes
        // under the same key.
        return appContext.getString(R.string.ten_day_details_unuse_count_key);
    }//getTrackingPreferenceKey()

    @Override
    protected int getThresholdValue() {
        return 20;
    }//getThresholdValue()
    
}//class TenDayDetailsUsageTracker
