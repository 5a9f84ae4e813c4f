/*
 * Turns a share or view intent from another app into arguments for submission form 1004. The
 * arguments are the media Uri and a content type taken from the MIME type, and the UGCNavigator
 * opens the form with them. The navigator also handles every Back press.
 */
package com.belronor.android.weather.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.UGCSubmissionFormFragment;
import com.belronor.android.weather.utils.UGCNavigator;

/**
 * Receives a photo or a video shared by another app and opens the submission form (1004) for it.
 * It is enabled only while a station is configured and the config holds UGC settings.
 */
public class UGCExternalFormSubmissionActivity extends AbstractWxAppActivity {

    private static final String TAG = UGCExternalFormSubmissionActivity.class.getSimpleName();

    private UGCNavigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_external_form_submission);
        navigator = new UGCNavigator(this);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A send intent carries the media in EXTRA_STREAM. Otherwise the intent's data Uri is
            // used, which is what a view intent carries. If neither is set, mediaUri is null and
            // is still passed on to the form.
            Uri mediaUri = stream instanceof Uri ? (Uri) stream : intent.getData();
            String type = intent.getType();
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "onCreate: media " + mediaUri + " of type " + type);

            Bundle args = new Bundle(2);
            args.putParcelable(UGCSubmissionFormFragment.ARG_MEDIA_URI, mediaUri);
            // Content type 1 is a photo, 2 a video.
            args.putInt(UGCSubmissionFormFragment.ARG_CONTENT_TYPE, (type != null && type.startsWith("video/")) ? 2 : 1);
            navigator.navigateTo(1004, args);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the splash screen, Back is always consumed here. Leaving the form or the activity
        // is therefore entirely up to popBackStack.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            navigator.popBackStack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Navigator getNavigator() {
        return navigator;
    }
}
