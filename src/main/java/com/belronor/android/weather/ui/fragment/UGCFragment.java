/*
 * Wires four buttons to the inherited capture and gallery actions. When the base class hands over
 * a media URI, it packs that URI with its content type into arguments and opens the submission
 * form. The form reads them back under the same keys, ARG_MEDIA_URI and ARG_CONTENT_TYPE. Layout,
 * background view, portrait orientation and screen details are fixed by the overrides.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * UGC tab: the user takes or picks a photo or video, which then goes to the submission form
 * (1004) with its URI and content type.
 */
public class UGCFragment extends AbstractUGCFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_ugc;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // Each button only starts one of the base class's capture or pick actions; nothing is sent
        // from here.
        content.findViewById(R.id.ugc_capture_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });
        content.findViewById(R.id.ugc_capture_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureVideo();
            }
        });
        content.findViewById(R.id.ugc_pick_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotoFromGallery();
            }
        });
        content.findViewById(R.id.ugc_pick_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickVideoFromGallery();
            }
        });
    }

    @Override
    protected void handleContentUri(Uri mediaUri, boolean isNewlyCreated, int contentType) {
        // The form reads both entries back from its arguments on every start, so the keys must be
        // its ARG_ constants.
        Bundle args = new Bundle(2);
        args.putParcelable(UGCSubmissionFormFragment.ARG_MEDIA_URI, mediaUri);
        args.putInt(UGCSubmissionFormFragment.ARG_CONTENT_TYPE, contentType);
        // 1004: UGC form submission screen
        componentsProvider.getNavigator().navigateTo(1004, args);
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    protected int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.UGC;
    }
}
