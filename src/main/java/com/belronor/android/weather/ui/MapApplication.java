/*
 * Abstract application base: the subclass supplies the map settings, while the name comes from
 * resources and the version from the package manifest. The version lookup never throws. A missing
 * package is logged in debug builds and yields an empty version.
 */
package com.belronor.android.weather.ui;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.IApplicationInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;

/**
 * The map-level application: it offers the map settings to the map screens and overlays and tells
 * who the application is.
 */
public abstract class MapApplication extends Application implements IApplicationInfo {

    private static final String TAG = MapApplication.class.getSimpleName();

    /**
     * The map settings: layers, overlays, display modes and units.
     */
    public abstract MapSettingsAccessor getSettingsAccessor();

    public String getAppName() {
        // Read from resources on each call, so it follows the current locale's strings.
        return getString(R.string.app_name);
    }

    /**
     * The version name from the manifest, or "" when the package cannot be read.
     */
    @Override
    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    protected PackageInfo getPackageInfo() {
        try {
            // Flags 0 ask only for the basic package data, which includes versionName.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (WxAppConfigInfo.DEBUG) Log.e(TAG, "getPackageInfo: own package not found", e);
            return null;
        }
    }
}
