/*
 * Builds the "other settings" screen: after the base class inflates the layout, initializeContent
 * wires the notification toggles, a station reset row and an authentication reset row, each
 * reading its current state from the WeatherApp held in mapApp. Each toggle flips its
 * CheckedTextView and saves the new state, either through the settings accessor or straight into
 * default SharedPreferences under a string-resource key. The reset rows open confirmation dialogs
 * by id, and createDialog builds them. Confirming a reset sends MasterActivity an intent with a
 * splash or station-reset action. Rows whose feature does not apply are hidden with View.GONE.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.ISecurityGuardian;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppInitializationGuardian;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

public class OtherSettingsFragment extends MapAppFragment {

    private static final String TAG = OtherSettingsFragment.class.getSimpleName();
    
    /**
     * Dialog ids that the reset rows pass to dialogHelper.showDialog and that createDialog
     * switches on; the two values must stay distinct so each row gets its own dialog.
     */
    private static final int DIALOG_AUTH_RESET_CONFIRMATION = 1;
    private static final int DIALOG_STATION_RESET_CONFIRMATION = 2;

    public OtherSettingsFragment() {
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_other_settings;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        // No screen details are supplied for this screen, so the base class receives null.
        return null;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // The three init steps touch separate rows of the layout and do not use one another's
        // results, so their order only affects setup order, not outcome.
        initNotificationSettings(content);
        initStationResetSettings(content);
        initAuthResetSettings(content);
    }
    
    @Override
    public Dialog createDialog(int id , Bundle args) {
        // The base result is discarded; the dialog returned is chosen entirely by the switch
        // below.
        super.createDialog(id, args);

        Dialog dialog;
        switch (id) {
        case DIALOG_AUTH_RESET_CONFIRMATION:
        {
            dialog = createAuthResetConfirmationDialog();
        } break;
        
        case DIALOG_STATION_RESET_CONFIRMATION:
        {
            dialog = createStationResetConfirmationDialog();
        } break;
        
        default: {
            if(WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "createDialog: unknown dialog id = " + id);
            }
            
            // An unrecognised id yields a null dialog, and the warning is logged only when the
            // DEBUG flag is on.
            dialog = null;
        } break;
        }

        return dialog;
    }

    private Dialog createAuthResetConfirmationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.authentification_reset_alert_text);
        builder.setPositiveButton(R.string.button_reset, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              
                ((WeatherApp)mapApp).getSecurity().resetAuthCredentials();
                
                // Credentials are cleared before navigating, so MasterActivity starts its splash
                // flow with no stored login. CLEAR_TOP finishes any activities above an existing
                // MasterActivity, which removes this settings screen from the back stack.
                Intent intent = new Intent(mapApp, MasterActivity.class);
                intent.setAction(WxAppUtilStatics.ACTION_SHOW_SPLASH);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        
        // The cancel button has a null listener, so it just dismisses the dialog and changes
        // nothing.
        builder.setNegativeButton(com.knbc.android.weather.R.string.button_cancel, null);
        return builder.create();
    }

    private Dialog createStationResetConfirmationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gas_reset_alert_title);
        builder.setMessage(R.string.android_gas_reset_alert_text);
        builder.setPositiveButton(R.string.button_restart, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Unlike the auth reset, nothing is cleared here before navigating; the reset
                // itself happens only where MasterActivity handles ACTION_RESET_STATION.
                Intent intent = new Intent(mapApp, MasterActivity.class);
                intent.setAction(WxAppUtilStatics.ACTION_RESET_STATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(com.knbc.android.weather.R.string.button_cancel, null);
        return builder.create();
    }
    
    private void initAuthResetSettings(View content) {
        // mapApp is cast to WeatherApp in every method here; if it held another type, this would
        // throw ClassCastException during setup.
        ISecurityGuardian securityGuardian = ((WeatherApp) mapApp).getSecurity();

        View resetButton = content.findViewById(R.id.settings_other_auth_reset);
       
        // Only when authentication is required is the current username shown and the reset button
        // made clickable; otherwise the button and its header are both hidden.
        if (securityGuardian.requiresAuthentication()) {

            TextView station = (TextView) content.findViewById(R.id.settings_other_username);
            station.setText(securityGuardian.getUsername());

            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogHelper.showDialog(DIALOG_AUTH_RESET_CONFIRMATION);
                }
            });

        } else {
            resetButton.setVisibility(View.GONE);
            View resetHeader = content.findViewById(R.id.settings_other_auth_reset_header);
            resetHeader.setVisibility(View.GONE);
        }
    }
    
    private void initStationResetSettings(View content) {
        WxAppInitializationGuardian initGuardian = ((WeatherApp) mapApp).getInitGuardian();

        View resetButton = content.findViewById(R.id.settings_other_staion_reset);
       
        // The station reset row works the same way: with stations present, the configured station
        // name is shown and the button opens the confirmation; without them, the button and header
        // are hidden.
        if (initGuardian.hasStations()) {

            TextView station = (TextView) content.findViewById(R.id.settings_other_station_name);
            station.setText(((WeatherApp) mapApp).getStationConfig().name);

            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    dialogHelper.showDialog(DIALOG_STATION_RESET_CONFIRMATION);
                }
            });

        } else {
            resetButton.setVisibility(View.GONE);
            View resetHeader = content.findViewById(R.id.settings_other_station_reset_header);
            resetHeader.setVisibility(View.GONE);
        }
    }

    private void initNotificationSettings(View content) {
        WxAppSettingsAccessor sa = ((WeatherApp) mapApp).getSettingsAccessor();
        
        // Poll settings are set up on both paths, independent of whether alert data is displayed.
        initPollsNotificationSettings(content, sa);
        
        // With alert data on, the sound, LED and vibration toggles are wired and tied to the
        // status-bar switch. With it off, only the status-bar switch is wired and the whole alert
        // options holder is hidden.
        if (sa.isDisplayAlertData()) {
            initNotificationSettingsWithAlerts(content, sa);
        }
        else {
            initNotificationSettingsWithoutAlerts(content, sa);

            View alertOptions = content.findViewById(R.id.settings_alert_options_holder);
            alertOptions.setVisibility(View.GONE);
        }

    }
    
    private void initNotificationSettingsWithoutAlerts(View content, WxAppSettingsAccessor sa) {
        final CheckedTextView sbNotSwitcher = (CheckedTextView) content.findViewById(R.id.settings_other_sb_not_switch);
        // The starting state is read from the same preference key that the click writes. It
        // defaults to true when the key has never been saved.
        sbNotSwitcher.setChecked(isStatusBarNotificationEnabled((WeatherApp) mapApp));
        sbNotSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggle runs before the save so that isChecked reports the new state; saving
                // first would store the old value.
                sbNotSwitcher.toggle();
                putBooleanIntoPrefs(getString(R.string.show_weather_in_sb), sbNotSwitcher.isChecked());
            }
        });
    }

    private void initPollsNotificationSettings(View content, final WxAppSettingsAccessor sa) {
        // When polls are disabled the switch is left untouched, so it keeps whatever visibility
        // the layout declares.
        if (sa.isPollsFeatureEnabled()) {
            // Show poll notification switcher
            final CheckedTextView pollNotificationSwitcher = (CheckedTextView)content.findViewById(R.id.settings_other_poll_notification_switch);
            pollNotificationSwitcher.setVisibility(View.VISIBLE);

            pollNotificationSwitcher.setChecked(sa.showPollNotificationAlert());
            pollNotificationSwitcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pollNotificationSwitcher.toggle();
                    // Unlike the other toggles, this one saves through the settings accessor
                    // rather than putBooleanIntoPrefs.
                    sa.setShowPollsNotificationAlert(pollNotificationSwitcher.isChecked());
                }
            });
        }
    }

    private void initNotificationSettingsWithAlerts(View content, WxAppSettingsAccessor sa) {
        // init sound switcher
        final CheckedTextView sbNotSoundSwitcher = (CheckedTextView) content.findViewById(R.id.settings_other_sb_not_sound_switch);
        // Each sub-toggle reads its starting state through the accessor but writes through
        // putBooleanIntoPrefs under its own string-resource key.
        sbNotSoundSwitcher.setChecked(sa.useNotificationSounds());
        sbNotSoundSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sbNotSoundSwitcher.toggle();
                putBooleanIntoPrefs(getString(R.string.sb_notification_sound), sbNotSoundSwitcher.isChecked());
            }
        });

        // init led switcher
        final CheckedTextView sbNotLEDSwitcher = (CheckedTextView) content.findViewById(R.id.settings_other_sb_not_led_switch);
        sbNotLEDSwitcher.setChecked(sa.useNotificationLedLights());
        sbNotLEDSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sbNotLEDSwitcher.toggle();
                putBooleanIntoPrefs(getString(R.string.sb_notification_led_lights), sbNotLEDSwitcher.isChecked());
            }
        });

        // init vibro switcher
        final CheckedTextView sbNotVibroSwitcher = (CheckedTextView) content.findViewById(R.id.settings_other_sb_not_vibro_switch);
        sbNotVibroSwitcher.setChecked(sa.useNotificationVibro());
        sbNotVibroSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sbNotVibroSwitcher.toggle();
                putBooleanIntoPrefs(getString(R.string.sb_notification_vibro), sbNotVibroSwitcher.isChecked());
            }
        });

        // init status bar notifications switcher
        final View weatherAlertDisplayModeRow = content.findViewById(R.id.settings_other_sb_alert_display_mode_row);
        final CheckedTextView sbNotSwitcher = (CheckedTextView) content.findViewById(R.id.settings_other_sb_not_switch);
        sbNotSwitcher.setChecked(isStatusBarNotificationEnabled((WeatherApp) mapApp));
        sbNotSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sbNotSwitcher.toggle();

                // The click enables or disables all dependants together with the switch itself.
                // For example, unchecking it disables sound, LED, vibration and the display mode
                // row, and then stores false.
                boolean enabled = sbNotSwitcher.isChecked();
                sbNotSoundSwitcher.setEnabled(enabled);
                sbNotLEDSwitcher.setEnabled(enabled);
                sbNotVibroSwitcher.setEnabled(enabled);
                setEnabledWithAncestors(weatherAlertDisplayModeRow, enabled);

                putBooleanIntoPrefs(getString(R.string.show_weather_in_sb), enabled);
            }
        });
        // The same enabling runs once at setup, so the dependants match the stored switch state
        // before any click happens.
        boolean enabled = sbNotSwitcher.isChecked();
        sbNotSoundSwitcher.setEnabled(enabled);
        sbNotLEDSwitcher.setEnabled(enabled);
        sbNotVibroSwitcher.setEnabled(enabled);
        setEnabledWithAncestors(weatherAlertDisplayModeRow, enabled);
    }
    
    /**
     * Sets the enabled state on v and, if v is a ViewGroup, on each direct child. Grandchildren
     * are not visited, so a control nested two levels down keeps its own enabled state.
     */
    protected  void setEnabledWithAncestors(View v , boolean enabled) {
        
        v.setEnabled(enabled);
        
        if(v instanceof ViewGroup) {
            
            ViewGroup g = (ViewGroup)v;
            
            for(int i = 0 ; i < g.getChildCount() ; i++) {
                View child = g.getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Reads the default SharedPreferences, the same store that putBooleanIntoPrefs writes to. A
     * missing key counts as enabled, so on a fresh install the switch starts checked.
     */
    private boolean isStatusBarNotificationEnabled(WeatherApp weatherApp) {
        return PreferenceManager.getDefaultSharedPreferences(weatherApp)
                .getBoolean(weatherApp.getString(R.string.show_weather_in_sb), true);
    }
    
    protected SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mapApp);
    }

    protected void putBooleanIntoPrefs(String key, boolean value) {
        // commit writes synchronously before returning; its boolean success result is ignored, so
        // a failed write goes unnoticed here.
        getPrefs().edit().putBoolean(key, value).commit();
    }
}
