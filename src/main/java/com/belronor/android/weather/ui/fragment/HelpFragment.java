/*
 * Configures the web page fragment with tab 6, whose "URL" parameter names the page, with
 * R.string.help_text as the fallback text when no page is named, and with the help screen details.
 */
package com.belronor.android.weather.ui.fragment;

import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * Help tab: the help page named by the "URL" parameter of tab 6, or the built-in help text when
 * the tab names none.
 */
public class HelpFragment extends WebPageFragment {

    @Override
    protected int getTabId() {
        return 6;
    }

    @Override
    protected int getNoPageText() {
        return R.string.help_text;
    }

    @Override
    public IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.HELP;
    }
}
