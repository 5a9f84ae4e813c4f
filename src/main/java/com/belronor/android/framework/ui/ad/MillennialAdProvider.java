/*
 * Shows a Millennial Media banner: activate creates an MMAdView for the ad id and adds it across
 * the holder's full width at 53 dip, and doDeactivate hands the view to MMAdViewHelper for removal
 * and drops the reference.
 */
package com.belronor.android.framework.ui.ad;

import android.widget.FrameLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewHelper;
import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.weather.R;

import java.util.Hashtable;

public class MillennialAdProvider extends AdViewController.AdProvider {
	/**
	 * Passed to the MMAdView constructor as its refresh interval.
	 */
	private static final int MILLENNIAL_AD_REFRESH_INTERVAL = 60;
	private static final int MILLENNIAL_AD_BANNER_HEIGHT = UnitsConvertor.convertDipToPx(53);
	
    private MMAdView mmAdView;

    public MillennialAdProvider(Advertising ad, AdViewController controller) {
        super(ad, controller);
    }

    public void activate() {
        super.activate();
        
        mmAdView = new MMAdView(controller.getHostingActivity(), ad.getId(), "MMBannerAdTop", MILLENNIAL_AD_REFRESH_INTERVAL, new Hashtable<String, String>(), false);
        // Gives the banner the ad_view_id resource id.
        mmAdView.setId(R.id.ad_view_id);
        mmAdView.setVerticalScrollBarEnabled(false);
        mmAdView.setHorizontalScrollBarEnabled(false);
        controller.getAdHolder().addView(mmAdView, FrameLayout.LayoutParams.FILL_PARENT, MILLENNIAL_AD_BANNER_HEIGHT);
    }
    
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        
        // The null check makes a repeated deactivation, or one without activation, do nothing.
        if (mmAdView != null) {
            MMAdViewHelper.removeAdViewController(mmAdView);
            mmAdView = null;
        }
    }
    
}
