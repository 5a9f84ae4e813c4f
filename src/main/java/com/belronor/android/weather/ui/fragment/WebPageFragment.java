/*
 * Shows a configured web page in a WebView and reloads it only when needed. The URL is read from a
 * tab's "URL" parameter at content creation and again on every config update. loadPageIfNeeded
 * compares it with the last loaded URL. onStop clears that URL when a load is unfinished, so the
 * next onStart loads again. Subclasses can use another tab id and empty-page text.
 */
package com.belronor.android.weather.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belronor.android.framework.settings.Tab;
import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

/**
 * Web page tab: shows the page named by the "URL" parameter of its tab (9) in a WebView. The page
 * is loaded again when the URL changes (for example by an override config) or when an earlier load
 * was cut off by onStop. Without a URL a notice is shown instead.
 */
public class WebPageFragment extends MapAppFragment implements WxAppConfigurationManager.OverrideConfigUpdateListener {

    private static final String TAG = WebPageFragment.class.getSimpleName();

    private static final String URL_PARAMETER_KEY = "URL";

    private WebView pageView;

    private ProgressBar loadingIndicator;

    private TextView noPageLabel;

    /**
     * The URL of the tab settings; null when the tab names none.
     */
    private String pageUrl;

    /**
     * The URL last given to the WebView.
     */
    private String loadedUrl;

    /**
     * flag that indicates the page has finished loading.
     */
    private boolean finished;

    @Override
    protected int getLayout() {
        return R.layout.fragment_web_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's lifetime, so URL changes made while the screen is stopped
        // are picked up.
        getWxAppConfigurationManager().registerOverrideConfigListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWxAppConfigurationManager().unregisterOverrideConfigListener(this);
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        pageView = (WebView) content.findViewById(R.id.web_page_view);
        loadingIndicator = (ProgressBar) content.findViewById(R.id.web_page_loading_indicator);
        noPageLabel = (TextView) content.findViewById(R.id.web_page_no_page);
        noPageLabel.setText(getNoPageText());
        // The client keeps the finished flag and the loading indicator in step with page loads,
        // including navigations inside the page.
        pageView.setWebViewClient(new PageWebViewClient());
        WebSettings webSettings = pageView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Form data and passwords are not stored. JavaScript and DOM storage are enabled, which
        // the configured pages may rely on.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // Only read here; the first load happens in onStart through loadPageIfNeeded.
        pageUrl = readPageUrl(((WeatherApp) mapApp).getSettingsAccessor());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when pageUrl differs from loadedUrl, so returning to a fully loaded page
        // keeps it as it was.
        loadPageIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An unfinished load is stopped and started again by the next onStart.
        if (!finished) {
            pageView.stopLoading();
            loadedUrl = null;
        }
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    public IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.WEB_PAGE;
    }

    @Override
    public void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor) {
        // Stored even before the content exists; initializeContent then reads the URL again
        // anyway.
        pageUrl = readPageUrl(settingsAccessor);
        // The listener is registered in onCreate, before the content exists.
        if (pageView != null) {
            loadPageIfNeeded();
        }
    }

    /**
     * @return the id of the tab whose "URL" parameter names the page
     */
    protected int getTabId() {
        // Subclasses override this to show another tab's page.
        return 9;
    }

    /**
     * @return the text shown when the tab names no page
     */
    protected int getNoPageText() {
        return R.string.web_page_no_url;
    }

    private String readPageUrl(WxAppSettingsAccessor settingsAccessor) {
        // A config without this tab, or a tab without the parameter, gives null and the no-page
        // notice.
        Tab webPageTab = settingsAccessor.getTabs().get(getTabId());
        return webPageTab == null ? null : webPageTab.getParameter(URL_PARAMETER_KEY);
    }

    private void loadPageIfNeeded() {
        // An empty string counts as no page, just like null.
        boolean hasPage = pageUrl != null && !"".equals(pageUrl);
        noPageLabel.setVisibility(hasPage ? View.GONE : View.VISIBLE);
        pageView.setVisibility(hasPage ? View.VISIBLE : View.GONE);
        if (!hasPage) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "no URL configured for tab " + getTabId());
            return;
        }
        // An equal URL is not reloaded, so a config update that leaves the URL unchanged keeps the
        // current page.
        if (!pageUrl.equals(loadedUrl)) {
            loadedUrl = pageUrl;
            // Reset before the load, so an onStop that comes before onPageStarted still counts the
            // load as unfinished.
            finished = false;
            pageView.loadUrl(pageUrl);
        }
    }

    private WxAppConfigurationManager getWxAppConfigurationManager() {
        return componentsProvider.getConfigManager();
    }

    class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set for every navigation, including links followed inside the page, so onStop knows
            // such loads are in progress too.
            finished = false;
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            finished = true;
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
