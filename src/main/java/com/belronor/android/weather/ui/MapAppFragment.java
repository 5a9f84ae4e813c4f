/*
 * Screens follow a fixed lifecycle path. onAttach takes the application and the activity as
 * component provider, and onCreate makes the dialog helper. doCreateView inflates once and reuses
 * the same content view afterwards. onShown, reached from onStart or from onHiddenChanged while
 * resumed, applies the orientation and reports the screen. The appeared flag runs
 * onFirstTimeAppeared only once per instance. Subclasses supply the layout and the screen details,
 * and may override orientation, background view, animations and dialog callbacks.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.DialogHelper;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * Base of every screen of the app. It wires the application, the hosting activity's components
 * (the activity must implement {@link WxAppComponentsProvider}) and a dialog helper, inflates the
 * layout, paints the screen background, reports the screen to analytics, applies the screen's
 * orientation while it shows and supplies its transition animations.
 */
public abstract class MapAppFragment extends Fragment implements DialogHelper.DialogCallbacks {

    protected final String TAG = getClass().getSimpleName();

    protected MapApplication mapApp;
    protected WxAppComponentsProvider componentsProvider;
    protected DialogHelper dialogHelper;

    /**
     * Set the first time the screen is both resumed and not hidden. It is never reset, so hiding,
     * showing and view recreation do not fire onFirstTimeAppeared again.
     */
    private boolean appeared;

    /**
     * Kept across view destruction, so a screen coming back from the back stack shows the same
     * view tree in the state it was left in.
     */
    private View content;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException when the application is not a MapApplication or the
        // activity does not implement WxAppComponentsProvider.
        mapApp = (MapApplication) activity.getApplication();
        componentsProvider = (WxAppComponentsProvider) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflates {@link #getLayout()}, lets the screen set up its content and paints its background,
     * the first time; a screen that comes back gets the content it held when it was left.
     */
    protected View doCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The kept view may still sit in its old container. It is detached first, because a view
        // can have only one parent.
        if (content != null) {
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            return content;
        }
        content = inflater.inflate(getLayout(), container, false);
        initializeContent(inflater, content);
        int backgroundViewId = getViewForBackground();
        // 0 means no background view, and an id not found in the content is skipped.
        if (backgroundViewId != 0) {
            View background = content.findViewById(backgroundViewId);
            if (background != null) {
                background.setBackgroundResource(R.color.screen_background);
            }
        }
        return content;
    }

    /**
     * Runs once, right after the content is inflated.
     */
    protected void initializeContent(LayoutInflater inflater, View content) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden fragments start too; they report only when later shown, through onHiddenChanged.
        if (!isHidden()) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first appearance needs both resumed and not hidden. Either condition can be met
        // last, so onResume and onHiddenChanged both check.
        if (!isHidden() && !appeared) {
            appeared = true;
            onFirstTimeAppeared();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown before it is resumed is handled by onStart and onResume instead, so
        // only resumed fragments react here.
        if (!hidden && isResumed()) {
            onShown();
            if (!appeared) {
                appeared = true;
                onFirstTimeAppeared();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (dialogHelper != null) {
            // Removes the helper's dialogs as the fragment is destroyed.
            dialogHelper.removeAllDialogs();
        }
        super.onDestroy();
    }

    private void onShown() {
        Activity activity = getActivity();
        // A detached fragment has no activity to rotate, so nothing is applied.
        if (activity == null) {
            return;
        }
        int orientation = getRequestedOrientation();
        // The orientation is set only when it differs, since setting it can cause a configuration
        // change of the activity.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
        IApplicationScreenDetails screen = getScreenDetails();
        IAnalyticsProvider analytics = componentsProvider.getAnalyticsProvider();
        // A null screen means this fragment is not reported; a null analytics provider is
        // tolerated as well.
        if (screen != null && analytics != null) {
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onShown: screen " + screen.getScreenID());
            analytics.onPageOpen(screen);
        }
    }

    /**
     * Called once, the first time the screen is visible to the user.
     */
    protected void onFirstTimeAppeared() {
    }

    /**
     * @return the layout of the screen's content
     */
    protected abstract int getLayout();

    /**
     * @return the screen reported to analytics, or null for none
     */
    protected abstract IApplicationScreenDetails getScreenDetails();

    /**
     * @return the ActivityInfo orientation applied while the screen shows
     */
    protected int getRequestedOrientation() {
        // UNSPECIFIED lets the system choose. It is also applied to the activity each time the
        // screen shows, which lifts a lock set by an earlier screen.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * @return the id of the view in the content that gets the screen background, 0 for none
     */
    protected int getViewForBackground() {
        return 0;
    }

    /**
     * @return the animation the screen enters with, 0 for none
     */
    public int getEnterAnimation() {
        return 0;
    }

    /**
     * @return the animation the screen leaves with, 0 for none
     */
    public int getExitAnimation() {
        return 0;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return null;
    }

    @Override
    public void prepareDialog(int id, Dialog dialog, Bundle args) {
    }

    @Override
    public void showedDialog(int id, Dialog dialog, Bundle args) {
    }
}
