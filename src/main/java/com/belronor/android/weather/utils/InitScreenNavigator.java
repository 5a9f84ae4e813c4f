/*
 * Maps popup destination codes 1006 to 1009 onto station-selection and authentication fragments in
 * the activity's root container. For each code it first looks the fragment up by its own tag, so a
 * fragment already held by the FragmentManager is returned again instead of being duplicated. Only
 * when none is found does it create one and queue an add on the supplied transaction, which is not
 * committed here. Any other code yields null, with a warning logged in debug builds.
 */
package com.belronor.android.weather.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivityFeature;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.fragment.AuthenticationFragment;
import com.belronor.android.weather.ui.fragment.AuthenticationFragmentWithResult;
import com.belronor.android.weather.ui.fragment.StationSelectionFragment;
import com.belronor.android.weather.ui.fragment.StationSelectionWithResultFragment;

public class InitScreenNavigator extends  AbstractNavigator {

    /**
     * One tag per destination; chooseNext adds each fragment under the same tag it searches by, so
     * two cases sharing a tag would hand back the other destination's fragment.
     */
    private static final String TAG_AUTHENTICATION = "tag_authentication";
    private static final String TAG_AUTHENTICATION_WITH_RESULT = "tag_authentication_with_result";
    private static final String TAG_STATION_SELECTION = "tag_station_selection";
    private static final String TAG_STATION_SELECTION_WITH_RESULT = "tag_station_selection_with_result";

    public InitScreenNavigator(FragmentActivityFeature context) {
        super(context);
    }

    /**
     * Returns the fragment found by tag, or a new one whose add is queued on ft, so nothing new
     * appears until the caller's transaction is committed.
     */
    @Override
    protected MapAppFragment chooseNext(int destination, FragmentManager fm,
                                        FragmentTransaction ft) {

        MapAppFragment f = null;
        switch (destination) {
            case 1006:
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "navigateTo: POPUP_STATION_SELECTION");
                }
                // The cast assumes whatever is stored under this tag is a MapAppFragment.
                f = (MapAppFragment) fm.findFragmentByTag(TAG_STATION_SELECTION);
                if (f == null) {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(TAG, "initFragment: POPUP_STATION_SELECTION");
                    }
                    f = new StationSelectionFragment();
                    // Added under the tag just searched, so after the transaction commits, the
                    // next request for 1006 finds this instance instead of adding a second copy.
                    ft.add(R.id.activity_root, f, TAG_STATION_SELECTION);
                }
                break;
            case 1007:
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "navigateTo: POPUP_STATION_SELECTION_WITH_RESULT");
                }
                f = (MapAppFragment) fm.findFragmentByTag(TAG_STATION_SELECTION_WITH_RESULT);
                if (f == null) {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(TAG, "initFragment: POPUP_STATION_SELECTION_WITH_RESULT");
                    }
                    f = new StationSelectionWithResultFragment();
                    ft.add(R.id.activity_root, f, TAG_STATION_SELECTION_WITH_RESULT);
                }
                break;
            case 1008:
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "navigateTo: POPUP_AUTHENTICATION");
                }
                f = (MapAppFragment) fm.findFragmentByTag(TAG_AUTHENTICATION);
                if (f == null) {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(TAG, "initFragment: POPUP_AUTHENTICATION");
                    }
                    f = new AuthenticationFragment();
                    // Only this destination gets an empty Bundle (capacity 1) as arguments, so
                    // getArguments() is non-null for it; the other new fragments receive no
                    // arguments here.
                    f.setArguments(new Bundle(1));
                    ft.add(R.id.activity_root, f, TAG_AUTHENTICATION);
                }
                break;
            case 1009:
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "navigateTo: POPUP_AUTHENTICATION_WITH_RESULT");
                }
                f = (MapAppFragment) fm.findFragmentByTag(TAG_AUTHENTICATION_WITH_RESULT);
                if (f == null) {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(TAG, "initFragment: POPUP_AUTHENTICATION_WITH_RESULT");
                    }
                    f = new AuthenticationFragmentWithResult();
                    ft.add(R.id.activity_root, f, TAG_AUTHENTICATION_WITH_RESULT);
                }
                break;
            // Unknown codes leave f null and ft untouched.
            default:
                if (WxAppConfigInfo.DEBUG) {
                    Log.w(TAG, "navigateTo: unknown destination");
                }
                break;
        }
        return f;
    }
}
