/*
 * When a login succeeds or none is needed, returns RESULT_OK to the init screen's caller and
 * closes it instead of moving on. The result is set before finish() so that the caller receives
 * it.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;

/**
 * Authentication popup of an init screen started for a result: after a successful login, or when
 * no login is required, it returns RESULT_OK to the caller instead of starting MasterActivity.
 * It is added without arguments.
 */
public class AuthenticationFragmentWithResult extends AuthenticationFragment {

	@Override
	protected void moveToNextScreen() {
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
		configureScreenAnimation();
	}
}
