/*
 * Gates entry to the main screen behind a login dialog. onCreate asks the app's security guardian
 * whether authentication is needed: if not, it goes straight to MasterActivity, otherwise it shows
 * the dialog built through createDialog. The login button validates both fields and starts an
 * authentication whose callbacks drive a ViewFlipper inside the dialog. A failure is shown as a
 * chain of delayed Handler messages: flip to the failure view, wait, then flip onward to the login
 * form. The running operation is kept in authenticateOp and cancelled when the dialog is cancelled
 * or the fragment stops.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.framework.settings.helpers.WxAppConfigInfo.DEBUG;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.controller.ISecurityGuardian;
import com.belronor.android.framework.wxdata.controller.SecurityGuardian;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

public class AuthenticationFragment extends MapAppFragment implements SecurityGuardian.AuthenticationProcessCallback {

	protected final static String TAG = AuthenticationFragment.class.getSimpleName();

	/**
	 * Set once in onCreate; onFirstTimeAppeared and moveToNextScreen read it later.
	 */
	private boolean requiresAuth;

	/**
	 * Message codes for messageQueue; onDestroy removes all four so none fires after the fragment
	 * is gone.
	 */
	protected static final int MSG_SHOW_FAILURE                     = 170;
	protected static final int MSG_SHOW_LOGIN_AFTER_FAILURE         = 186;
	protected static final int MSG_SHOW_NETWORK_OFFLINE             = 202;
	protected static final int MSG_SHOW_LOGIN_AFTER_NETWORK_OFFLINE = 218;

	private static final int DIALOG_AUTHTENTICATION = 1;
	/**
	 * Converted from 300 dip to pixels once, at class load; showedDialog applies it.
	 */
	private static final int AUTH_DIALOG_WIDTH = UnitsConvertor.convertDipToPx(300);

	/**
	 * Both are milliseconds, passed to sendEmptyMessageDelayed.
	 */
	private static final int SHOW_FAILURE_MESSAGE_TIME = 1500;
	private static final int DELAY_BEFORE_SHOWING_FAILURE = 200;

	protected ViewFlipper flipper;
	protected TextView failureLabel;
	protected View loginButton;
	protected EditText loginField, passwordField;

	/**
	 * Non-null only while a request is in flight; every result callback except starting clears it.
	 */
	protected SecurityGuardian.AuthenticationResult authenticateOp;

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

		// Requires mapApp to be a WeatherApp, otherwise the cast throws.
		requiresAuth =  ((WeatherApp) mapApp).getSecurity().requiresAuthentication();
		if (!requiresAuth) {
			moveToNextScreen();
		} else {
			dialogHelper.showDialog(DIALOG_AUTHTENTICATION);
		}
	}

	protected Dialog createAuthenticationDialog() {
		final AuthenticationSettings authSettings = ((WeatherApp) mapApp).getSettingsAccessor().getAuthSettings();

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setCancelable(true);

		// Cancelling the dialog also aborts any request and finishes the activity, so no screen is
		// left behind without a login.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelAuthProcess();
				getActivity().finish();
			}
		});

		View content = View.inflate(getActivity(),  R.layout.authentication_dialog_content, null);

		content.findViewById(R.id.auth_forgot_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(authSettings.getForgotUsernamedUrl()));
				getActivity().startActivity(intent);
			}
		});

		content.findViewById(R.id.auth_forgot_pass).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(authSettings.getForgotPasswordUrl()));
				getActivity().startActivity(intent);
			}
		});

		failureLabel = (TextView) content.findViewById(R.id.auth_failure_msg);
		loginField = (EditText) content.findViewById(R.id.auth_login);
		flipper =  (ViewFlipper) content.findViewById(R.id.auth_view_flipper);
		// initTextField attaches the empty-field validation to each field.
		initTextField(loginField);

		passwordField =  (EditText) content.findViewById(R.id.auth_password);
		initTextField(passwordField);

		builder.setView(content);

		loginButton = content.findViewById(R.id.auth_login_button);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (DEBUG) Log.d(AuthenticationFragment.class.getSimpleName(), "authenticating");
				// Both flags are true, so an empty field gets its error even if the user never
				// touched it, and a filled one loses a stale error.
				processTextInput(loginField, true, true);
				processTextInput(passwordField, true, true);
				// Validity is read from the error state set just above, not from the text itself.
				if (isLoginFormValid()) {
					authenticateOp = ((WeatherApp) mapApp).getSecurity().authenticate(
							AuthenticationFragment.this, authSettings, loginField.getText().toString(),
							passwordField.getText().toString());
				}
			}
		});

		return builder.create();
	}

	private boolean isLoginFormValid() {
		return (loginField.getError()== null) && (passwordField.getError()==null);
	}

	/**
	 * Returns true only for non-null, non-empty text; for null or "" the field is left unchanged
	 * and false is returned.
	 */
	private boolean fillEditText(String text, final EditText field) {
		boolean res = false;
		if (text != null &&  !"".equals(text)) {
			field.setText(text);
			res = true;
		}
		return res;
	}

	protected void initTextField(final EditText text) {

		// While typing, errors are only cleared, never shown.
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				processTextInput(text, true, false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the default editor action still run.
				processTextInput(text, false, true);
				return false;
			}
		});

		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					processTextInput(text, false, true);
				}
			}
		});
	}

	/**
	 * The flags pick the mode: (true, false) from typing only clears, (false, true) from editor
	 * action or focus loss only flags, (true, true) from the login button does both. Only length
	 * is checked, so whitespace counts as valid.
	 */
	protected void processTextInput(EditText text, boolean clearErrorIfValid, boolean showErrorIfInvalid) {
		final boolean valid = text.getText().length() != 0;

		if (showErrorIfInvalid && !valid) {
			text.setError(getString(R.string.auth_android_empty_field_error));
		}

		if (valid && clearErrorIfValid) {
			text.setError(null);
		}
	}

	@Override
	protected void onFirstTimeAppeared() {
		super.onFirstTimeAppeared();
		if (requiresAuth) {
			final ISecurityGuardian securityGuardian = ((WeatherApp) mapApp).getSecurity();
			final String username = securityGuardian.getUsername();
			final String password = securityGuardian.getPassword();

			// Auto-login with stored credentials only when a username is stored; performClick
			// reuses the button's validation, so a null or empty stored password stops at the
			// empty-field error.
			if (fillEditText(username, loginField)) {
				passwordField.setText(password);
				loginButton.performClick();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Abandons any in-flight authentication whenever the fragment stops.
		cancelAuthProcess();
	}

	protected void cancelAuthProcess() {
		if (authenticateOp != null) {
			authenticateOp.cancel();
			authenticateOp = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending steps of the failure sequence so the handler doesn't touch views after
		// destroy.
		messageQueue.removeMessages(MSG_SHOW_FAILURE);
		messageQueue.removeMessages(MSG_SHOW_NETWORK_OFFLINE);
		messageQueue.removeMessages(MSG_SHOW_LOGIN_AFTER_FAILURE);
		messageQueue.removeMessages(MSG_SHOW_LOGIN_AFTER_NETWORK_OFFLINE);
	}

	protected void moveToNextScreen() {
		// Passes the launching intent's action on to MasterActivity, and finish removes this
		// screen from the back stack.
		getActivity().startActivity(new Intent(getActivity(), MasterActivity.class).setAction(getActivity().getIntent().getAction()));
		getActivity().finish();

		// getArguments() must be non-null here; a missing "st_sel" key reads as false.
		boolean animateWhenInStartSelectionScreen = getArguments().getBoolean("st_sel");
		if (requiresAuth || animateWhenInStartSelectionScreen) {
			configureScreenAnimation();
		}
	}

	protected void configureScreenAnimation() {
		// Passing 0 for both animations turns off the activity transition.
		getActivity().overridePendingTransition(0, 0);
	}

	@Override
	public void success() {
		if (DEBUG) Log.d(TAG, "auth success");

		// Cleared before leaving, so the later onStop has nothing to cancel.
		authenticateOp = null;

		dialogHelper.dismissDialog(DIALOG_AUTHTENTICATION);
		moveToNextScreen();
	}

	@Override
	public void starting() {
		if (DEBUG) Log.d(TAG, "auth starting");

		// Advances the flipper one child while the request runs; handleFailureView watches this
		// flip's in-animation.
		flipper.showNext();
	}

	private void handleFailureView(final int message, final boolean isNetworkProblem) {

		final Animation inAnimation = flipper.getInAnimation();

		failureLabel.setText(message);

		// If that flip has finished, the failure view is shown at once. Otherwise the sequence is:
		// animation end, 200 ms, MSG_SHOW_FAILURE, animateToFailure, 1500 ms,
		// MSG_SHOW_LOGIN_AFTER_FAILURE, showLoginAfterFailure.
		if (inAnimation.hasEnded()) {
			if (DEBUG) Log.d(TAG, "animation already ended");
			animateToFailure(flipper, isNetworkProblem ? MSG_SHOW_LOGIN_AFTER_NETWORK_OFFLINE : MSG_SHOW_LOGIN_AFTER_FAILURE);
		} else {
			if (DEBUG) Log.d(TAG, "still animating");

			inAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (DEBUG) Log.d(TAG, "onAnimationEnd");
					// Detached so later flips using the same animation don't restart the sequence.
					inAnimation.setAnimationListener(null);

					// small delay before showing failure view
					messageQueue.sendEmptyMessageDelayed(
							isNetworkProblem ? MSG_SHOW_NETWORK_OFFLINE : MSG_SHOW_FAILURE, DELAY_BEFORE_SHOWING_FAILURE);
				}
			});
		}
	}

	private void handleBadCredentials(int errorMsg) {

		authenticateOp = null;
		// Clearing fires the text watchers, which only clear errors, so no empty-field error
		// appears yet.
		loginField.setText(null);
		passwordField.setText(null);
		handleFailureView(errorMsg, false);
	}

	@Override
	public void failure() {
		if (DEBUG) Log.d(TAG, "auth failure");

		handleBadCredentials(R.string.auth_android_failed);
	}

	@Override
	public void networkOffline() {
		if (DEBUG) Log.d(TAG, "auth problem");

		authenticateOp = null;
		handleFailureView(R.string.auth_android_network_problem, true);
	}

	@Override
	public void buildRequestFailed() {
		if (DEBUG) Log.d(TAG, "auth problem");

		handleBadCredentials(R.string.auth_android_request_build_failed);
	}

	@Override
	public void canceled() {
		if (DEBUG) Log.d(TAG, "canceled");

		// Jumps straight to the first child rather than stepping with showNext.
		flipper.setDisplayedChild(0);

		authenticateOp = null;
	}

	/**
	 * Flips once, then schedules the given message code after SHOW_FAILURE_MESSAGE_TIME.
	 */
	private void animateToFailure(final ViewFlipper flipper, final int nextView){
		if (DEBUG) Log.d(TAG, "animateToFailure");
		flipper.showNext();
		messageQueue.sendEmptyMessageDelayed(nextView, SHOW_FAILURE_MESSAGE_TIME);
	}

	protected void showLoginAfterFailure() {
		if (DEBUG) Log.d(TAG, "showLoginAfterFailure");

		 // forward animation
		flipper.showNext();
		// Puts the error on the login field only and moves focus there so the user can retype.
		loginField.setError(getString(R.string.auth_android_login_pass_invalid));
		loginField.requestFocus();
	}

	protected void showLoginAfterProblem() {
		if (DEBUG) Log.d(TAG, "showLoginAfterProblem");

		// A network problem isn't the user's input fault, so both errors are cleared.
		loginField.setError(null);
		passwordField.setError(null);

		flipper.showNext();
	}

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that constructs the
	 * fragment; each message runs one step of the failure sequence.
	 */
	protected Handler messageQueue =  new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) Log.w(TAG, "handleMessage: msg = " + msg);
			switch (msg.what) {
			case MSG_SHOW_FAILURE:
				animateToFailure(flipper, MSG_SHOW_LOGIN_AFTER_FAILURE);
				break;
			case MSG_SHOW_NETWORK_OFFLINE:
				animateToFailure(flipper, MSG_SHOW_LOGIN_AFTER_NETWORK_OFFLINE);
				break;
			case MSG_SHOW_LOGIN_AFTER_FAILURE:
				showLoginAfterFailure();
				break;
			case MSG_SHOW_LOGIN_AFTER_NETWORK_OFFLINE:
				showLoginAfterProblem();
				break;
			default:
				if (DEBUG) Log.w(TAG, "message queue: unknown message");
			}
		}
	};

	@Override
	public Dialog createDialog(int id, Bundle args) {
		// Returns null for any id other than DIALOG_AUTHTENTICATION.
		super.createDialog(id, args);
		Dialog dialog = null;

		switch (id) {
		case DIALOG_AUTHTENTICATION:
			dialog = createAuthenticationDialog();
			break;			
		default:
			if (DEBUG) Log.w(TAG, "createDialog: unknown id  = " + id);
		}
		return dialog;
	}

	@Override
	public void prepareDialog(int id, Dialog dialog, Bundle args) {
		super.prepareDialog(id, dialog, args);
	}

	@Override
	public void showedDialog(int id, Dialog dialog, Bundle args) {
		super.showedDialog(id, dialog, args);
		switch (id) {
		case DIALOG_AUTHTENTICATION:
			// The width is set once the dialog is shown, through its window's layout attributes,
			// in pixels.
			final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = AUTH_DIALOG_WIDTH;
			dialog.getWindow().setAttributes(params);
			break;
		}
	}
}
