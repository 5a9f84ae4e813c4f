/*
 * Maps the destination codes 1004 (UGC submission form) and 1005 (UGC terms of service) to
 * fragments. It reuses a fragment already registered under its tag, or else creates one and adds
 * it to the caller's transaction, and records the parent destination in the inherited parent
 * field. Back navigation finishes the activity when the inherited pop reports nothing was popped.
 */
package com.belronor.android.weather.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivityFeature;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.fragment.UGCSubmissionFormFragment;
import com.belronor.android.weather.ui.fragment.UGCTermsOfServiceFragment;

public class UGCNavigator extends AbstractNavigator {

    public UGCNavigator(FragmentActivityFeature context) {
        super(context);
    }//UGCNavigator()
    
    @Override
    protected MapAppFragment chooseNext(final int destination,
            FragmentManager fm, FragmentTransaction ft) {
        // Reset on every call so the form screen and unknown codes end with no parent (-1); only
        // the terms screen sets 1004.
        parent = -1;
        MapAppFragment f = null;
        switch (destination) {
        // UGC form submission screen
        case 1004:
            if (WxAppConfigInfo.DEBUG) {
                Log.d(TAG, "navigateTo: SCREEN_UGC_FORM_SUBMISSION");
            }// if
            // A lookup by tag before creating means repeated navigation to the form never adds a
            // second copy to the container.
            f = (MapAppFragment) fm.findFragmentByTag("ugc_form_submission_fragment");
            if (f == null) {
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "initFragment: SCREEN_UGC_FORM_SUBMISSION");
                }// if
                f = new UGCSubmissionFormFragment();
                f.setArguments(new Bundle(2));
                ft.add(R.id.master_root, f, "ugc_form_submission_fragment");
            }// if
            break;
        // UGC terms of service screen
        case 1005:
            if (WxAppConfigInfo.DEBUG) {
                Log.d(TAG, "navigateTo: SCREEN_UGC_TERMS_OF_SERVICE");
            }//if
            parent = 1004;
            f = (MapAppFragment) fm.findFragmentByTag("ugc_terms_of_service_fragment");
            if (f == null) {
                if (WxAppConfigInfo.DEBUG) {
                    Log.d(TAG, "initFragment: SCREEN_UGC_TERMS_OF_SERVICE");
                }//if
                f = new UGCTermsOfServiceFragment();
                MapAppFragment ugcSubmissionFragment = (MapAppFragment) fm
                        .findFragmentByTag("ugc_form_submission_fragment");
                if (ugcSubmissionFragment == null) {
                    // When the form fragment is missing, the recursive call for 1004 adds it to
                    // this same transaction ahead of the terms fragment, so the target below
                    // points at a live fragment.
                    ugcSubmissionFragment = chooseNext(parent, fm, ft);
                    // The call above reset parent; the terms screen keeps the form as its parent.
                    parent = 1004;
                }
                // Links the terms screen to the form with request code 0.
                f.setTargetFragment(ugcSubmissionFragment, 0);
                ft.add(R.id.master_root, f, "ugc_terms_of_service_fragment");
            }//if
            break;
        default:
            if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "navigateTo: unknown destination");
            }//if
            break;
        }//switch
        // Null for an unknown destination.
        return f;
    }//chooseNext()
    
    @Override
    public boolean popBackStack() {
        // When the inherited pop returns false, the activity is finished and its task sent to the
        // background; the method returns true either way.
        if (!super.popBackStack()) {
            ((Activity) context).finish();
            ((Activity) context).moveTaskToBack(true);
        }//if
        return true;
    }//popBackStack()
    
}//UGCNavigator
