/*
 * Picks the first screen the InitScreenNavigator shows and hands it over. A normal launch begins
 * at screen 1006. A launch for a result begins at the screen in the return_result extra. The Back
 * key is routed to the navigator's own stack first, and the activity exposes that navigator to its
 * fragments through getNavigator.
 */
package com.belronor.android.weather.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.InitScreenNavigator;
import com.belronor.android.weather.utils.WxAppUtilStatics;

/**
 * The launcher activity: the start gate with the station selection and the sign-in popups. When
 * they are done the main activity opens. Started for a result (LAUNCH_INIT_SCREEN_FOR_RESULT,
 * extra "return_result" = 1007 or 1009) it shows only the popup asked for and returns to its
 * caller.
 */
public class SplashScreen extends AbstractWxAppActivity {

    private static final String TAG = SplashScreen.class.getSimpleName();

    private InitScreenNavigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        navigator = new InitScreenNavigator(this);

        // After a restore the navigator's screens come back with the fragment state, so navigating
        // again would add the first screen a second time.
        if (savedInstanceState == null) {
            int destination;
            if (WxAppUtilStatics.ACTION_LAUNCH_INIT_SCREEN_FOR_RESULT.equals(getIntent().getAction())) {
                // If the caller leaves out the extra, 1009 is used as the screen.
                destination = getIntent().getIntExtra(WxAppUtilStatics.EXTRA_RETURN_RESULT, 1009);
            } else {
                // The station selection goes on to the sign-in by itself.
                destination = 1006;
            }
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onCreate: first screen " + destination);
            navigator.navigateTo(destination);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key repeats with a growing repeat count; only the first press is handled, so
        // holding Back pops one screen. When the navigator has nothing to pop, the activity's own
        // Back handling runs and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && navigator.popBackStack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Navigator getNavigator() {
        return navigator;
    }
}
