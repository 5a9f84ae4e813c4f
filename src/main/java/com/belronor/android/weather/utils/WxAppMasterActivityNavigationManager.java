/*
 * Maps integer screen destinations to fragments for the weather app's map activity, extending the
 * inherited navigation manager. chooseNext looks each destination up by its fragment tag and only
 * creates and adds a new fragment to the caller's transaction when the lookup fails, so repeated
 * navigation reuses one instance per tag. Detail screens (1000 and up) first make sure their list
 * screen exists, recursing into chooseNext for it, link it as target fragment and record a parent
 * destination in the inherited parent field. Destinations not handled here fall through to the
 * superclass. State restore reattaches the splash listener and reports current and parent to
 * notifyNavigation.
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
import com.belronor.android.weather.ui.MapAuxiliaryFragment;
import com.belronor.android.weather.ui.MapGeoCalloutFragment;
import com.belronor.android.weather.ui.fragment.AlertDetailsFragment;
import com.belronor.android.weather.ui.fragment.AlertsListFragment;
import com.belronor.android.weather.ui.fragment.HelpFragment;
import com.belronor.android.weather.ui.fragment.HourlyForecastFragment;
import com.belronor.android.weather.ui.fragment.OnAppearanceChangedListener;
import com.belronor.android.weather.ui.fragment.PollDetailsFragment;
import com.belronor.android.weather.ui.fragment.PollsFragment;
import com.belronor.android.weather.ui.fragment.RequestLocationForPollFragment;
import com.belronor.android.weather.ui.fragment.RssDeatailsFragment;
import com.belronor.android.weather.ui.fragment.RssListFragment;
import com.belronor.android.weather.ui.fragment.SplashFragment;
import com.belronor.android.weather.ui.fragment.TenDayForecastDetailsFragment;
import com.belronor.android.weather.ui.fragment.TenDayForecastFragment;
import com.belronor.android.weather.ui.fragment.UGCFragment;
import com.belronor.android.weather.ui.fragment.UGCSubmissionFormFragment;
import com.belronor.android.weather.ui.fragment.UGCTermsOfServiceFragment;
import com.belronor.android.weather.ui.fragment.VideosFragment;
import com.belronor.android.weather.ui.fragment.WebPageFragment;
import com.belronor.android.weather.ui.fragment.WxAppMapAuxiliaryFragment;
import com.belronor.android.weather.ui.fragment.WxAppMapGeoCalloutFragment;

import java.util.HashSet;
import java.util.Set;

public class WxAppMasterActivityNavigationManager extends WSIMapActivityNavigationManager {

    /**
     * The activity passed here is later cast to OnAppearanceChangedListener for the splash screen,
     * so it must implement that interface.
     */
    public WxAppMasterActivityNavigationManager(FragmentActivityFeature context) {
        super(context);
        // Seeds the inherited previous field with 1, the same value getDefaultDestination returns,
        // before any navigation has happened.
        previous = 1;
    }

    @Override
    protected MapAppFragment chooseNext(int whereTo,
            FragmentManager fragmentManager, FragmentTransaction ft) {
        MapAppFragment fragment = null;
        // Reset on every call so top-level screens report no parent; only the detail cases below
        // set it. A recursive call also resets it, which is why those cases assign parent after
        // recursing.
        parent = -1;
        switch (whereTo) {
        case 0:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_SPLASH");
            // Records the screen being left in previous, except when already on the splash
            // (current 0), so a repeated splash request doesn't overwrite previous with 0.
            if (current != 0) {
                previous = current;
            }
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("splash_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_SPLASH");
                SplashFragment splashFragment = new SplashFragment();
                // Unlike the other top-level screens, the splash goes into activity_root rather
                // than the content holder.
                ft.add(R.id.activity_root, splashFragment, "splash_fragment");
                // Throws ClassCastException if the activity doesn't implement the listener. The
                // listener is set only on a newly created splash; onRestoreInstanceState sets it
                // again after recreation.
                splashFragment.setAppearanceListener(
                        (OnAppearanceChangedListener) context);
                fragment = splashFragment;
            }
            break;

        case 2:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_10_DAYS");
            // Top-level screens share this pattern: find by tag, otherwise create and add under
            // that same tag, which the next lookup relies on to find the instance instead of
            // adding a duplicate.
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("10_day_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_10_DAYS");
                fragment = new TenDayForecastFragment();
                ft.add(R.id.fragment_content_holder, fragment, "10_day_fragment");
            }
            break;

        case 3:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_HOURLY");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("hourly_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_HOURLY");
                fragment = new HourlyForecastFragment();
                ft.add(R.id.fragment_content_holder, fragment, "hourly_fragment");
            }
            break;

        case 4:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_ALERTS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("alerts_list_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_ALERTS");
                fragment = new AlertsListFragment();
                ft.add(R.id.fragment_content_holder, fragment,
                        "alerts_list_fragment");
            }
            break;

        case 5:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_VIDEO");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("videos_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_VIDEO");
                fragment = new VideosFragment();
                ft.add(R.id.fragment_content_holder, fragment, "videos_fragment");
            }
            break;

        case 6:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_HELP");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("help_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_HELP");
                fragment = new HelpFragment();
                ft.add(R.id.fragment_content_holder, fragment, "help_fragment");
            }
            break;

        case 9:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_WEB_PAGE");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("web_page_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_WEB_PAGE");
                fragment = new WebPageFragment();
                ft.add(R.id.fragment_content_holder, fragment, "web_page_fragment");
            }
            break;

        case 10:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_RSS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("rss_list_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_RSS");
                fragment = new RssListFragment();
                ft.add(R.id.fragment_content_holder, fragment, "rss_list_fragment");
            }
            break;

        case 11:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_UGC");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("ugc_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_UGC");
                fragment = new UGCFragment();
                ft.add(R.id.fragment_content_holder, fragment, "ugc_fragment");
            }
            break;

        case 16:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_POLL");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("polls_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_POLL");
                fragment = new PollsFragment();
                ft.add(R.id.fragment_content_holder, fragment, "polls_fragment");
            }
            break;

        // Detail popup for the ten-day screen; the same shape repeats for 1001, 1002, 1012 and
        // 1013 with their own list screens.
        case 1000:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: POPUP_10_DAY_DETAILS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("10_day_detais_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: POPUP_10_DAY_DETAILS");
                fragment = new TenDayForecastDetailsFragment();
                MapAppFragment tenDayFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("10_day_fragment");
                // When the list screen is missing, the recursive call creates it and adds it to
                // the same transaction ft before the details fragment is added.
                if (tenDayFragment == null) {
                    tenDayFragment = chooseNext(2,
                            fragmentManager, ft);
                }
                // Links the details fragment to its list screen; request code 0 is the same for
                // every detail screen here.
                fragment.setTargetFragment(tenDayFragment, 0);
                // Gives the fragment a non-null, empty arguments Bundle; the 1 is only an initial
                // capacity hint.
                fragment.setArguments(new Bundle(1));
                ft.add(R.id.fragment_content_holder, fragment,
                        "10_day_detais_fragment");
            }
            // Runs also when the details fragment already existed. Example: the recursive
            // chooseNext(2) above leaves parent at -1, and this line then sets it to 2.
            parent = 2;
            break;

        case 1001:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_ALERT_DETAILS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("alert_details_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_ALERT_DETAILS");
                fragment = new AlertDetailsFragment();
                MapAppFragment alertsListFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("alerts_list_fragment");
                if (alertsListFragment == null) {
                    // Creates the alerts list (4) in the same transaction if it isn't present yet.
                    alertsListFragment = chooseNext(4,
                            fragmentManager, ft);
                }
                fragment.setTargetFragment(alertsListFragment, 0);
                fragment.setArguments(new Bundle(1));
                ft.add(R.id.fragment_content_holder, fragment,
                        "alert_details_fragment");
            }
            parent = 4;
            break;

        case 1002:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_RSS_DETAILS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("rss_details_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_RSS_DETAILS");
                fragment = new RssDeatailsFragment();
                MapAppFragment rssListFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("rss_list_fragment");
                if (rssListFragment == null) {
                    // Creates the RSS list (10) in the same transaction if it isn't present yet.
                    rssListFragment = chooseNext(10, fragmentManager,
                            ft);
                }
                fragment.setTargetFragment(rssListFragment, 0);
                fragment.setArguments(new Bundle(1));
                ft.add(R.id.fragment_content_holder, fragment,
                        "rss_details_fragment");
            }
            parent = 10;
            break;
        // The submission form goes into activity_root like the splash, gets no target fragment and
        // does not create the UGC screen, yet records 11 as its parent.
        case 1004:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_UGC_FORM_SUBMISSION");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("ugc_form_submission_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_UGC_FORM_SUBMISSION");
                fragment = new UGCSubmissionFormFragment();
                // Same empty arguments Bundle as the other detail screens, with a capacity hint of
                // 2.
                fragment.setArguments(new Bundle(2));
                ft.add(R.id.activity_root, fragment,
                        "ugc_form_submission_fragment");
            }
            parent = 11;
            break;
        case 1005:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_UGC_TERMS_OF_SERVICE");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("ugc_terms_of_service_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_UGC_TERMS_OF_SERVICE");
                fragment = new UGCTermsOfServiceFragment();
                MapAppFragment ugcSubmissionFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("ugc_form_submission_fragment");
                if (ugcSubmissionFragment == null) {
                    // Recursing into 1004 sets parent to 11; the assignment to 1004 below runs
                    // afterwards and wins. Example: 1005 with no form present gives parent -1,
                    // then 11, then 1004.
                    ugcSubmissionFragment = chooseNext(
                            1004, fragmentManager, ft);
                }
                fragment.setTargetFragment(ugcSubmissionFragment, 0);
                ft.add(R.id.activity_root, fragment,
                        "ugc_terms_of_service_fragment");
            }
            parent = 1004;
            break;
        case 1012:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_POLL_DETAILS");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("poll_details_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_POLL_DETAILS");
                fragment = new PollDetailsFragment();
                MapAppFragment pollsListFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("polls_fragment");
                if (pollsListFragment == null) {
                    pollsListFragment = chooseNext(16, fragmentManager,
                            ft);
                }
                fragment.setTargetFragment(pollsListFragment, 0);
                fragment.setArguments(new Bundle(1));
                ft.add(R.id.fragment_content_holder, fragment,
                        "poll_details_fragment");
            }
            parent = 16;
            break;
        // Targets the polls list (16) like 1012, but records 1012, the poll details screen, as its
        // parent.
        case 1013:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                    "navigateTo: SCREEN_POLL_LOCATION");
            fragment = (MapAppFragment) fragmentManager
                    .findFragmentByTag("request_location_for_poll_fragment");
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG,
                        "initFragment: SCREEN_POLL_LOCATION");
                fragment = new RequestLocationForPollFragment();
                MapAppFragment pollsListFragment = (MapAppFragment) fragmentManager
                        .findFragmentByTag("polls_fragment");
                if (pollsListFragment == null) {
                    pollsListFragment = chooseNext(16, fragmentManager,
                            ft);
                }
                fragment.setTargetFragment(pollsListFragment, 0);
                fragment.setArguments(new Bundle(1));
                ft.add(R.id.fragment_content_holder, fragment,
                        "request_location_for_poll_fragment");
            }
            parent = 1012;
            break;
        // Unknown destinations only log here; the null check below hands them to the superclass.
        default:
            if (WxAppConfigInfo.DEBUG) Log.w(TAG,
                    "navigateTo: unknown destination");
            break;
        }
        // Also covers any destination the superclass serves, e.g. 1, the default destination,
        // which no case above handles; the same whereTo, manager and transaction are passed on.
        if (fragment == null) {
            fragment = super.chooseNext(whereTo, fragmentManager, ft);
        }

        return fragment;
    }

    /**
     * Only the splash (0) is excluded from navigation animation; each call returns a new mutable
     * set.
     */
    @Override
    protected Set<Integer> getNavigatorNotAnimatedDestinations() {
        Set<Integer> notAnimated = new HashSet<Integer>();
        notAnimated.add(0);
        return notAnimated;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs the inherited restore first, then reattaches the splash listener and notifies with
        // current and parent.
        super.onRestoreInstanceState(savedInstanceState);

        FragmentManager fm = context.getSupportFragmentManager();
        // Requires a fragment tagged splash_fragment to exist; the listener is set again here
        // because chooseNext sets it only when it creates a new splash.
        SplashFragment splash = (SplashFragment) fm
                .findFragmentByTag("splash_fragment");
        splash.setAppearanceListener((OnAppearanceChangedListener) context);
        // Passes current and parent, not previous, to notifyNavigation.
        notifyNavigation(current, parent);
    }

    @Override
    protected int getDefaultDestination() {
        // Destination 1 has no case in chooseNext here, so the superclass serves it.
        return 1;
    }

    @Override
    protected int getFragmentContentHolderViewId() {
        // The container every top-level and detail screen here uses, except the splash and the two
        // UGC form screens, which use activity_root.
        return R.id.fragment_content_holder;
    }

    @Override
    protected MapGeoCalloutFragment createMapGeoCalloutFragment() {
        // Factory hook for the inherited manager, which gets this app's callout fragment from
        // here.
        return new WxAppMapGeoCalloutFragment();
    }

    @Override
    protected MapAuxiliaryFragment createMapAuxiliaryFragment() {
        // Factory hook returning this app's auxiliary map fragment.
        return new WxAppMapAuxiliaryFragment();
    }

}
