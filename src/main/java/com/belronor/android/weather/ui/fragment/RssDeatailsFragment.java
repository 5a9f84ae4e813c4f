/*
 * Shows the page behind an RSS item in a WebView with a progress bar, and offers to open links
 * tapped after the page loads in an external app. onStart loads the "rss_details_url" argument
 * unless that URL already finished loading, and reports the opening to analytics. onStop halts an
 * unfinished load and sets stopped, so the next onStart reloads the page. The inner WebViewClient
 * keeps finished and the progress bar in step with page loads and counts started loads. Once a
 * page has finished, it turns link requests into the DIALOG_OPEN_PAGE dialog, built in
 * createDialog and wired in prepareDialog.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

public class RssDeatailsFragment extends MapAppFragment {

    public static final String TAG = RssDeatailsFragment.class.getSimpleName();

    protected static final int DIALOG_OPEN_PAGE = 1;

    private static final String KEY_PAGE_URL = "pg_url";

    /**
     * flag that indicates the page has finished loading.
     */
    protected boolean finished;

    /**
     * flag that indicates the loading of the page was interrupted when the
     * fragment was stopped.
     */
    private boolean stopped;

    private ProgressBar detailsLoadingIndicator;

    private String lastUrl;

    private String lastTitle;


    private WebView detailsView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_rss_details;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recovers from a load interrupted in onStop: clearing finished makes the check below
        // reload even an unchanged URL.
        if (stopped) {
            showProgress();
            this.finished = false;
            this.stopped = false;
        }

        String url = getArguments().getString("rss_details_url");
        String title = getArguments().getString("rss_details_title");

        // Loads only when a URL is given and either the last load did not finish or the URL
        // changed. Example: returning after the page finished with the same URL skips both the
        // reload and the analytics event. After a stop mid-load, the page is reloaded and reported
        // again.
        if (url != null && (!finished || !url.equals(lastUrl))) {
            lastUrl = url;
            lastTitle = title;
            prepareDetailsView(url);
            IAnalyticsProvider analyticsProvider =
                    componentsProvider.getAnalyticsProvider();
            if (null != analyticsProvider) {
                analyticsProvider.onRSSItemOpened(lastUrl, lastTitle);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an unfinished load is stopped and flagged; a finished page is kept as it is for the
        // next start.
        if (finished == false) {
            stopped = true;
            detailsView.stopLoading();
        }
    }
    
    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        detailsView = (WebView) content.findViewById(R.id.rss_details_view);
        detailsLoadingIndicator = (ProgressBar)content.findViewById(R.id.rss_details_loading_indicator);
        configureWebView();
        initBackButton(content);
    }
    
    private void initBackButton(View content) {
        View backButton = content.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentsProvider.getNavigator().popBackStack();
            }
        });
    }

    private void configureWebView() {
        detailsView.setWebViewClient(new RSSDetailsWebViewClient());
        WebSettings webSettings = detailsView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
    }

    private void prepareDetailsView(String url) {
        detailsView.loadUrl(url);

    }

    @Override
    public int getEnterAnimation() {
        return com.knbc.android.weather.R.anim.slide_in_from_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_to_right;
    }

    @Override
    public IApplicationScreenDetails getScreenDetails() {
        // The raw screen name is set on the shared RSS_DETAILS constant only while it is still
        // unset.
        if (!ApplicationScreenDetails.RSS_DETAILS.isScreenRawNameSet()) {
            ApplicationScreenDetails.RSS_DETAILS.setScreenRawName("RSS Item Details");
        }
        return ApplicationScreenDetails.RSS_DETAILS;
    }

    private Dialog createOpenPageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rss_dialog_open_link_in_browser);
        // This OK button has no listener. prepareDialog replaces it with one that opens the URL
        // from the dialog's arguments.
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNegativeButton(com.knbc.android.weather.R.string.button_cancel, null);
        builder.setCancelable(true);

        return builder.create();
    }

    protected void hideProgress() {
        this.detailsLoadingIndicator.setVisibility(View.INVISIBLE);
    }

    protected void showProgress() {
        this.detailsLoadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        super.createDialog(id, args);

        Dialog dialog = null;
        switch (id) {
            case DIALOG_OPEN_PAGE:
                dialog = createOpenPageDialog();
                break;
            default:
                // Unknown ids return null, and they are logged only when DEBUG is set.
                if (WxAppConfigInfo.DEBUG) Log.w(TAG, "createDialog: unknown id  = " + id);

        }
        return dialog;
    }

    @Override
    public void prepareDialog(int id, Dialog dialog, final Bundle args) {
        super.prepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_OPEN_PAGE:

                ((AlertDialog)dialog).setButton(this.getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The URL is the KEY_PAGE_URL value that shouldOverrideUrlLoading
                                // placed in the bundle. It is sent as an ACTION_VIEW intent, so
                                // the system picks the app that shows it.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                         Uri.parse(args.getString(KEY_PAGE_URL))));
                            }
                        });

                break;
            default:
                // ignore
                break;
        }
    }

    class RSSDetailsWebViewClient extends WebViewClient {

        /**
         * Number of onPageStarted calls since the last onPageFinished; 0 means no load is in
         * progress.
         */
        private int pageStarted = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            finished = true;
            hideProgress();
            // Resetting to 0 marks the page as settled, which switches shouldOverrideUrlLoading to
            // the dialog path.
            pageStarted = 0;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            finished = false;
            showProgress();
            pageStarted++;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            // With no load running, the request is treated as a followed link: the dialog offers
            // the URL for an external app, and returning true keeps the WebView from loading it.
            // While a load is running, for example during redirects, the default handling decides.
            if (pageStarted == 0) {
                Bundle args = new Bundle(1);
                args.putString(KEY_PAGE_URL, url);
                dialogHelper.showDialog(DIALOG_OPEN_PAGE, args);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

    }

}
