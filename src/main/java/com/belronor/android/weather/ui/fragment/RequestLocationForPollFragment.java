/*
 * Asks the user how to give a location for a poll: use the current location, pick a place in
 * LocationActivity, or give none. The poll id comes from the "poll_item_id" argument in onStart
 * and is used by each button handler. The current-location and refuse buttons record the choice in
 * the polls data holder, flag the provider to submit, and pop this screen. The select button
 * starts LocationActivity for a result, and onActivityResult pops the screen when that result code
 * is 1001.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.LocationActivity;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

public class RequestLocationForPollFragment extends MapAppFragment {

    /**
     * Placeholder in the explanation string that is replaced by the app's name.
     */
    private static final String APPLICATION_NAME_REPLACE_PATTERN = "%@";
    private PollsDataProvider dataProvider;
    
    private String pollID = null;
    
    private void closeFragment() {
        componentsProvider.getNavigator().popBackStack();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_poll_location;
    }
    
    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.REQUEST_LOCATION_FOR_POLL_FRAGMENT;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so pollID stays null until the first onStart.
        pollID = getArguments().getString("poll_item_id");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, not requestCode. Any other result leaves this screen open so
        // another choice can be made.
        switch (resultCode) {
            case 1001:
                closeFragment();
                break;
        }
    }
    
    @Override
    protected int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        dataProvider = componentsProvider.getPollsDataProvider();
        initUseCurrentLocationButton(inflater, content);
        initSelectLocationButton(inflater, content);
        initRefuseProvidingLocationButton(inflater, content);
        initExplanationLabel(inflater, content);
    }
    
    private void initExplanationLabel(LayoutInflater inflater, View content) {
        TextView label =  (TextView) content.findViewById(R.id.poll_location_screen_bottom_label);
        label.setText(getString(R.string.survey_location_explanation_label)
                .replace(APPLICATION_NAME_REPLACE_PATTERN, mapApp.getAppName()));
    }
    
    private void initUseCurrentLocationButton(LayoutInflater inflater, View content) {
        Button useCurrentLocationBtn = (Button)content.findViewById(R.id.poll_location_use_current_button);
        useCurrentLocationBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is updated before setSubmitRequested(true), so the flagged
                        // submission sees this poll's location choice.
                        dataProvider.getPollsDataHolder().setRequestCurrentLocation(pollID);
                        dataProvider.setSubmitRequested(true);
                        closeFragment();
                    }
                }
            );
    }
    
    private void initSelectLocationButton(LayoutInflater inflater, View content) {
        Button selectLocationBtn = (Button)content.findViewById(R.id.poll_location_select_button);
        selectLocationBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LocationActivity.class);
                        intent.putExtra("poll_item_id", pollID);
                        // The request code 1 is not checked on return. LocationActivity receives
                        // the poll id under the same key this screen's arguments use.
                        startActivityForResult(intent, 1);
                    }
                }
            );
    }
    
    private void initRefuseProvidingLocationButton(LayoutInflater inflater, View content) {
        Button thanksButton = (Button)content.findViewById(R.id.refuse_providing_location_button);
        thanksButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores a null location for the poll, and still flags the poll for
                        // submission, the same as the current-location path.
                        dataProvider.getPollsDataHolder().setPollLocation(pollID, null);
                        dataProvider.setSubmitRequested(true);
                        closeFragment();
                    }
                }
            );
    }
}
