package com.belronor.android.weather.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.DialogHelper;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

/**
 * This class implements counter that allows to track how often a certain feature is used. If a certain feature is not
 * used for several times in a row tracker will show a tip dialog.
 *
 */
public abstract class AbstractFeatureUsageTracker {
    /**
     * The same id is used to show the tip and to dismiss it through the dialog helper.
     */
    public static final int DIALOG_TIP = 1048561;

    /**
     * Stored count states: -1 means tracking has stopped for good, 0 means nothing has been
     * recorded yet (the default), and 1 or more counts uses since the last tip.
     */
    protected static final int STOP_TRACKING_VALUE = -1;
    protected static final int ZERO_UNUSE_COUNT = 0;
    protected static final int INITIAL_UNUSE_COUNT = 1;

    private DialogHelper dialogHelper = null;

    /**
     * Returns settings accessor for specified {@link Context}.
     *
     * @param context {@link Context} to retrieve {@link WxAppSettingsAccessor} for.
     */
    protected final WxAppSettingsAccessor getSettingsAccessor(Context context) {
        return ((WeatherApp) context.getApplicationContext()).getSettingsAccessor();
    }

    /**
     * Returns current value of number of times tracking feature has not been used in a row.
     *
     * @param settingsAccessor {@link WxAppSettingsAccessor}  to use in order to retrieve current value.
     */
    protected int getFeatureUnuseCount(WxAppSettingsAccessor settingsAccessor) {
        return settingsAccessor.getPrefernceIntValue(getTrackingPreferenceKey(settingsAccessor.getAppContext()), ZERO_UNUSE_COUNT);
    }

    /**
     * Checks if unuse count value specified as parameter exceeds the threshold defined by {@link #getThresholdValue()} method.
     *
     * @param unuseCount unuse count to be checked.
     * @return if specified unuse count value qualifies to be exceeding the threshold. Method returns <code>true</code> also if specified
     *         unuse count is zero.
     */
    protected boolean isThresholdExceeded(int unuseCount) {
        // Zero counts as exceeded, so the first call on fresh preferences shows the tip. With a
        // threshold of 3, the tip appears on calls 1, 4, 7 and so on (0→1, 1→2, 2→3, then 3 shows
        // the tip and resets to 1).
        return (unuseCount == ZERO_UNUSE_COUNT) || (unuseCount >= getThresholdValue());
    }

    /**
     * Sets value of current unuse count.
     *
     * @param unuseCount feature unuse count to be set.
     * @param settingsAccessor settings accessor to be used to store value.
     */
    protected void setUnuseCount(int unuseCount, WxAppSettingsAccessor settingsAccessor) {
        settingsAccessor.putPrefernceIntValue(getTrackingPreferenceKey(settingsAccessor.getAppContext()), unuseCount);
    }

    /**
     * Returns preference key parameter that should be used to store value of unuse count.
     *
     * @return preference key parameter that should be used to store value of unuse count.
     */
    protected abstract String getTrackingPreferenceKey(Context context);

    /**
     * This method should return integer that defines number of {@link AbstractFeatureUsageTracker#onFeatureNotInUse(Context)} calls
     * required for tracker to show the tip dialog.
     *
     * @return integer value used as threshold.
     */
    protected abstract int getThresholdValue();

    /**
     * Sets dialog helper for this tracker.
     */
    public void setDialogHelper(DialogHelper dialogHelper) {
        // A helper can be set only once; releaseDialogHelper must be called before setting
        // another.
        if (this.dialogHelper != null) {
            throw new IllegalStateException("Dailog helper is already set, ");
        }
        this.dialogHelper = dialogHelper;
    }

    /**
     * Nullifies reference to dialog helper.
     */
    public void releaseDialogHelper() {
        this.dialogHelper = null;
    }

    /**
     * Creates tip dialog.
     */
    public Dialog createTipDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getTitle(context));
        builder.setMessage(getMessage(context));
        builder.setCancelable(true);
        // Cancel and Close both only dismiss the dialog; neither changes the stored count.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        builder.setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    protected abstract String getTitle(Context context);

    protected abstract String getMessage(Context context);

    /**
     * Should be invoked when some feature in your UI/business logic called is not used. After you invoke this method for particular
     * number of times that is defined by {@link AbstractFeatureUsageTracker#getThresholdValue()} method, the tip dialog is shown
     * through the dialog helper.
     *
     * @throws IllegalStateException if dialog helper is not set.
     */
    public void onFeatureNotInUse(Context context) {
        // Throws before reading preferences, so the count never advances without a helper.
        if (dialogHelper == null) {
            throw new IllegalStateException("Dialog helper should be set to create tip dialog");
        }

        WxAppSettingsAccessor settingsAccessor = getSettingsAccessor(context);
        int featureUnuseCount = getFeatureUnuseCount(settingsAccessor);
        // Once -1 is stored, no further tips are shown and the count stays frozen.
        if (featureUnuseCount != STOP_TRACKING_VALUE) {
            if (isThresholdExceeded(featureUnuseCount)) {
                dialogHelper.showDialog(DIALOG_TIP);
                setUnuseCount(INITIAL_UNUSE_COUNT, settingsAccessor);
            }
            else {
                setUnuseCount(featureUnuseCount + 1, settingsAccessor);
            }
        }

    }

    /**
     * Should be invoked when some feature in your UI/business logic called is used. This permanently disables tip for this specific feature.
     */
    public void onFeatureIsInUse(Context context) {
        // A missing helper does not prevent tracking from stopping; it only skips the dismissal.
        if (dialogHelper != null) {
            dialogHelper.dismissDialog(DIALOG_TIP);
        } else {
            if (WxAppConfigInfo.DEBUG) {
                Log.w(getClass().getSimpleName(), "Skipping tip dialog dismissal, dialog helper is not set");
            }
        }

        WxAppSettingsAccessor settingsAccessor = getSettingsAccessor(context);
        int featureUnuseCount = getFeatureUnuseCount(settingsAccessor);
        // Avoids rewriting the preference when tracking has already stopped.
        if (featureUnuseCount != STOP_TRACKING_VALUE) {
            setUnuseCount(STOP_TRACKING_VALUE, settingsAccessor);
        }
    }
}
