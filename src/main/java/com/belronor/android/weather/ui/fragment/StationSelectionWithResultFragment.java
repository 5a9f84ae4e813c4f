/*
 * Only the end of the flow changes: the hosting activity returns RESULT_OK to whoever started it
 * and finishes.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;

/**
 * Station selection of an init screen started for a result: once the station is set it returns
 * RESULT_OK to the caller instead of going on to authentication.
 */
public class StationSelectionWithResultFragment extends StationSelectionFragment {

    @Override
    protected void moveToNextScreen() {
        // The result is set before finish so that it goes back with the closing activity.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
