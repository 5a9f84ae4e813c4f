package com.belronor.android.weather.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Implemented by the activity that hosts an overlay screen such as the splash, so that it can hide
 * or restore its own controls while the screen covers them.
 */
public interface OnAppearanceChangedListener {

    /**
     * The fragment became visible and covers the activity's content.
     */
    void onAppeared(Fragment fragment);

    /**
     * The fragment finished its work and is leaving; the activity goes on with its content.
     */
    void onDisappeared(Fragment fragment);
}
