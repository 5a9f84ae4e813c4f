/*
 * Runs without a screen. It decides from the incoming intent whether an alert was showing,
 * broadcasts the acknowledge action inside the app if so, then starts the splash screen and
 * finishes at once.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.utils.WxAppUtilStatics;

/**
 * Target of the status-bar weather notification; it has no screen of its own. When the
 * notification showed an alert, the alert is acknowledged (the status bar goes back to the
 * temperature) and the app opens on its alert notification action; otherwise the app just opens.
 */
public class AcknowledgementActivity extends Activity {

    private static final String TAG = AcknowledgementActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both conditions must hold: the acknowledge action and a true extra. A missing extra
        // counts as false, so the app only opens.
        boolean alertVisible = WxAppUtilStatics.ACTION_NOTIFICATION_ACKNOWLEDGE_ALERT.equals(intent.getAction())
                && intent.getBooleanExtra(WxAppUtilStatics.ALERT_VISIBLE_KEY, false);
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onCreate: alert visible = " + alertVisible);

        Intent open = new Intent(this, SplashScreen.class);
        if (alertVisible) {
            Intent acknowledge = new Intent(WxAppUtilStatics.ACTION_NOTIFICATION_ACKNOWLEDGE_ALERT);
            // setPackage limits the broadcast to receivers in this app's own package.
            acknowledge.setPackage(getPackageName());
            sendBroadcast(acknowledge);
            open.setAction(WxAppUtilStatics.ACTION_OPEN_ALERT_NOTIFICATION);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open);
        // Finishes right after starting the splash screen, so this activity never stays on the
        // back stack.
        finish();
    }
}
