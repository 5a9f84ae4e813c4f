/*
 * Shows the logo and name of the configured station and moves on through moveToNextScreen. That
 * happens on the continue button or, when the init guardian reports no stations, right after
 * creation. The automatic move is posted to the Handler so it runs after onCreate has returned,
 * and onDestroy clears the queue so a destroyed fragment never navigates. Subclasses change where
 * the flow goes by overriding moveToNextScreen.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * First init popup: shows the station the app serves and goes on to authentication (1008). A
 * build without a list of stations has nothing to choose, so it goes on at once.
 */
public class StationSelectionFragment extends MapAppFragment {

    /**
     * Navigation runs from the message queue, outside the transaction that created this fragment.
     */
    private final Handler handler = new Handler();

    @Override
    protected int getLayout() {
        return R.layout.station_selection_screen;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return null;
    }

    @Override
    protected int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked in onCreate, before any view exists, so a build without stations skips the
        // screen without waiting for the user.
        if (!((WeatherApp) mapApp).getInitGuardian().hasStations()) {
            postMoveToNextScreen();
        }
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        WeatherApp.StationConfig station = ((WeatherApp) mapApp).getStationConfig();
        ((ImageView) content.findViewById(R.id.station_selection_logo)).setImageResource(station.logo);
        ((TextView) content.findViewById(R.id.station_selection_name)).setText(station.name);

        // The button keeps its layout's default state unless there are stations; only then can the
        // user move on by hand.
        if (((WeatherApp) mapApp).getInitGuardian().hasStations()) {
            View continueButton = content.findViewById(R.id.station_selection_continue);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToNextScreen();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post, including a queued postMoveToNextScreen.
        handler.removeCallbacksAndMessages(null);
    }

    private void postMoveToNextScreen() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveToNextScreen();
            }
        });
    }

    /**
     * Opens the authentication popup; "st_sel" tells it that it follows the station selection.
     */
    protected void moveToNextScreen() {
        // Sized for its single entry.
        Bundle extras = new Bundle(1);
        extras.putBoolean("st_sel", true);
        // 1008: authentication popup
        componentsProvider.getNavigator().navigateTo(1008, extras);
    }
}
