/*
 * Shows the UGC terms of service in a WebView and reports acceptance back to the fragment that
 * opened this screen. The configured terms value is either loaded as a page address or resolved
 * inside the app's assets. The accept button notifies the target fragment before popping this
 * screen. The back button only pops it, so the form receives no result.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * Shows the UGC terms of service named by the config (UGCSettings/TermsOfService): a page address,
 * or else the name of a file shipped in the app's assets. Accepting them tells the form (the
 * target fragment) through onActivityResult with RESULT_OK and goes back to it.
 */
public class UGCTermsOfServiceFragment extends MapAppFragment {

    private static final String TAG = UGCTermsOfServiceFragment.class.getSimpleName();

    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    @Override
    protected int getLayout() {
        return R.layout.fragment_ugc_terms_of_service;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // The terms view stays blank when no terms are configured; the accept and back buttons are
        // still wired below.
        WebView termsView = (WebView) content.findViewById(R.id.ugc_terms_view);
        UGCSettings ugcSettings = ((WeatherApp) mapApp).getSettingsAccessor().getUGCSettings();
        String terms = ugcSettings == null ? null : ugcSettings.getTermsOfServiceFileName();
        if (terms == null || "".equals(terms)) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "no terms of service configured");
        } else {
            termsView.loadUrl(terms.contains("://") ? terms : ASSET_URL_PREFIX + terms);
        }

        content.findViewById(R.id.ugc_terms_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form may have been dropped or never set as the target, in which case the
                // screen closes without reporting.
                Fragment form = getTargetFragment();
                if (form != null) {
                    // The target's own request code is passed back with null data, so the form can
                    // match the result to its request and reads only RESULT_OK.
                    form.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                componentsProvider.getNavigator().popBackStack();
            }
        });
        content.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentsProvider.getNavigator().popBackStack();
            }
        });
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        // Null gives this screen no screen details of its own.
        return null;
    }
}
