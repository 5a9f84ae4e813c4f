/*
 * Concrete navigation for an activity built around the map. chooseNext finds or adds the map and
 * the geo callout fragments by tag, and sets the inherited parent field while it does so. After
 * each navigation, onNavigated records the destination in current and tells a listening activity.
 * popBackStack does not walk the inherited history. It chooses from current, parent and previous,
 * and then navigates forward, which also appends to that history. current, parent and previous
 * round-trip through the saved-instance Bundle. Subclasses supply the fragments, their container
 * and the set of destinations that are not animated.
 */
package com.belronor.android.weather.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivityFeature;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.MapAuxiliaryFragment;
import com.belronor.android.weather.ui.MapGeoCalloutFragment;

import java.util.Set;

/**
 * Navigation of an activity whose main screen is the map (destination 1, the default). It owns the
 * map screen and the geo callout (1003), keeps the screen shown (current) and the one shown before
 * the splash (previous), and tells the activity, when it listens, what is shown. Back goes from a
 * detail screen to its parent, from the splash to the screen it covered, and from any other screen
 * to the map.
 */
public abstract class WSIMapActivityNavigationManager extends AbstractNavigator {

    /**
     * Implemented by an activity that follows the navigation, e.g. to mark the screen in its menu.
     */
    public interface NavigationListener {
        /**
         * @param current the screen shown
         * @param parent the screen it belongs to, -1 for none
         */
        void onNavigated(int current, int parent);
    }

    /**
     * Keys for onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_CURRENT = "navigation_current";
    private static final String KEY_PARENT = "navigation_parent";
    private static final String KEY_PREVIOUS = "navigation_previous";

    /**
     * Tags by which an existing fragment is found again, including after the activity is
     * recreated, so none is added twice.
     */
    private static final String TAG_MAP = "map_fragment";
    private static final String TAG_GEO_CALLOUT = "map_geo_callout_fragment";

    /**
     * The screen shown; 0 (the splash) until the first navigation.
     */
    protected int current;

    /**
     * The screen the splash returns to.
     */
    protected int previous;

    public WSIMapActivityNavigationManager(FragmentActivityFeature context) {
        super(context);
        current = 0;
        // Called from the constructor before subclass fields are set, so an override must not
        // depend on them.
        previous = getDefaultDestination();
    }

    @Override
    protected MapAppFragment chooseNext(int whereTo, FragmentManager fm, FragmentTransaction ft) {
        MapAppFragment fragment = null;
        switch (whereTo) {
        case 1:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_MAP");
            // parent is set before show commits, and onNavigated then reports it with the
            // destination.
            parent = -1;
            fragment = (MapAppFragment) fm.findFragmentByTag(TAG_MAP);
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_MAP");
                fragment = createMapAuxiliaryFragment();
                // A new map fragment is added on the caller's transaction and becomes active only
                // when show commits it.
                ft.add(getFragmentContentHolderViewId(), fragment, TAG_MAP);
            }
            break;
        case 1003:
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "navigateTo: SCREEN_MAP_GEO_CALLOUT");
            fragment = (MapAppFragment) fm.findFragmentByTag(TAG_GEO_CALLOUT);
            if (fragment == null) {
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "initFragment: SCREEN_MAP_GEO_CALLOUT");
                fragment = createMapGeoCalloutFragment();
                // The empty Bundle lets later extras merge into existing arguments in show, even
                // after the fragment is active.
                fragment.setArguments(new Bundle(1));
                ft.add(getFragmentContentHolderViewId(), fragment, TAG_GEO_CALLOUT);
            }
            // Back from the callout returns to the map through this parent.
            parent = 1;
            break;
        default:
            // fragment stays null, so show returns false and parent keeps its old value.
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "navigateTo: unknown destination " + whereTo);
            break;
        }
        return fragment;
    }

    @Override
    protected void onNavigated(int destination) {
        current = destination;
        // The listener receives the parent chosen in chooseNext for this destination.
        notifyNavigation(current, parent);
    }

    @Override
    protected boolean isAnimated(int destination) {
        // Any destination in the subclass's set switches transitions off.
        return !getNavigatorNotAnimatedDestinations().contains(destination);
    }

    @Override
    public boolean popBackStack() {
        int back;
        // Trace: current 0 returns to previous; current 1003 with parent 1 returns to 1; another
        // screen with parent -1 returns to 1; the map itself returns false, so the activity
        // handles back.
        if (current == 0) {
            back = previous;
        } else if (parent != -1) {
            back = parent;
        } else if (current != getDefaultDestination()) {
            back = getDefaultDestination();
        } else {
            return false;
        }
        // navigateTo runs the normal path, so this destination is also appended to the inherited
        // history.
        navigateTo(back);
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT, current);
        outState.putInt(KEY_PARENT, parent);
        outState.putInt(KEY_PREVIOUS, previous);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each missing key keeps the value the field already has.
        current = savedInstanceState.getInt(KEY_CURRENT, current);
        parent = savedInstanceState.getInt(KEY_PARENT, parent);
        previous = savedInstanceState.getInt(KEY_PREVIOUS, previous);
    }

    /**
     * Tells the activity, when it is a {@link NavigationListener}, what is shown.
     */
    protected void notifyNavigation(int current, int parent) {
        // Activities that do not implement the listener are skipped.
        if (context instanceof NavigationListener) {
            ((NavigationListener) context).onNavigated(current, parent);
        }
    }

    /**
     * @return the destinations shown without transition animations
     */
    protected abstract Set<Integer> getNavigatorNotAnimatedDestinations();

    /**
     * @return the screen shown first and returned to from the top-level screens
     */
    protected int getDefaultDestination() {
        // Subclasses may pick another start screen; popBackStack and the constructor both use this
        // value.
        return 1;
    }

    /**
     * @return the container of the content screens, the map screen among them
     */
    protected abstract int getFragmentContentHolderViewId();

    protected abstract MapGeoCalloutFragment createMapGeoCalloutFragment();

    protected abstract MapAuxiliaryFragment createMapAuxiliaryFragment();
}
