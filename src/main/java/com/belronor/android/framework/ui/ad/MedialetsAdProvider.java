/*
 * Shows a Medialets banner in the controller's ad holder. validateAdConfig splits the ad id into
 * an API key and slot name, gets the AdManager for that key and the app version, and registers
 * this object as its service and sync listener. activate then builds a 320 by 50 dip BannerAdView
 * for the slot and starts the manager. The service-connected and sync-complete callbacks both call
 * prepare on the banner, and the start, resume and stop lifecycle calls are passed on to the
 * manager with the hosting activity.
 */
package com.belronor.android.framework.ui.ad;

import android.util.Log;

import com.medialets.advertising.AdManager;
import com.medialets.advertising.AdView;
import com.medialets.advertising.BannerAdView;
import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.IApplicationInfo;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;

import java.util.StringTokenizer;

/**
 * Medialets implementation of AdsProvider.
 * This fetches Advertising from medialets and displays it.
 *
 */
public class MedialetsAdProvider extends AdViewController.AdProvider implements AdManager.ServiceListener, AdView.AdListener, AdManager.SyncListener  {
	private static final String TAG = MedialetsAdProvider.class.getSimpleName();
	
    /**
     * 50 dip in pixels for the current screen; the next line does the same for 320 dip.
     */
    private static final int MEDIALETS_BANNER_HEIGHT = UnitsConvertor.convertDipToPx(50);
    private static final int MEDIALETS_BANNER_WIDTH = UnitsConvertor.convertDipToPx(320);
    
    private static final String PARAM_TEST_MODE = "TestMode";
    /**
     * With this false, test servers are used only when the TestMode ad parameter is true.
     */
    private static final boolean MEDIALETS_USE_TEST_SERVERS = false;
    private static final int MEDIALETS_BANNER_BACKGROUND = android.R.color.background_dark;
    private static final String AD_ID_DELIMITER = "/";
    
    private AdManager adManager;
    private BannerAdView medialetsAdView;
    
    /**
     * Filled by validateAdConfig and read in activate; stays null when the id has no second token.
     */
    private String slotName;
  
    public MedialetsAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
    }

    public void activate() {
        super.activate();
        
        try {
            // Create BannerAdView
            medialetsAdView = new BannerAdView(controller.getHostingActivity());
            medialetsAdView.setSlotName(slotName);
            // Dark background and minimum height reserve the banner's space in the holder before
            // an ad loads.
            controller.getAdHolder().setBackgroundResource(MEDIALETS_BANNER_BACKGROUND);
            controller.getAdHolder().setMinimumHeight(MEDIALETS_BANNER_HEIGHT);
            medialetsAdView.setHeight(MEDIALETS_BANNER_HEIGHT);
            medialetsAdView.setWidth(MEDIALETS_BANNER_WIDTH);
            controller.getAdHolder().addView(medialetsAdView);
            adManager.start(controller.getHostingActivity());
        } catch (Exception ex) {
        	// A failure anywhere in this block is only logged, and only in debug builds; the
        	// banner may then be missing or only partly set up.
        	if (WxAppConfigInfo.DEBUG) {
        		Log.e(TAG, "Failed to instantiate the Medialets Advertising.", ex);
        	}
        }
    }
    
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        
        // Stops the manager with the same hosting activity it was started with.
        adManager.stop(controller.getHostingActivity());
    }
    
    @Override
    protected void validateAdConfig() throws AdViewController.IllegalAdConfigException {
    	super.validateAdConfig();
    	
    	String apiKey = null, slotName = null;
    	
    	// StringTokenizer skips empty tokens, so "/slot" gives an API key of "slot" and no slot
    	// name, and an id without a separator gives only the API key.
    	StringTokenizer tokenizer = new StringTokenizer(ad.getId(), AD_ID_DELIMITER);
        if (tokenizer.hasMoreTokens()) {
        	apiKey = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
        	slotName = tokenizer.nextToken();
        }
        this.slotName = slotName;
        
        // The Application must implement IApplicationInfo, or this cast throws.
        IApplicationInfo appInfo = (IApplicationInfo) controller.getHostingActivity().getApplication();
        
        ConfigParameters adParams = ad.getAdParams();
		boolean isTestMode = adParams != null ? WxAppParserUtils.booleanValue(adParams.get(PARAM_TEST_MODE)) : false; 
    	
        adManager = AdManager.getInstance(apiKey, appInfo.getAppVersion());
        adManager.setServiceListener(this);
        // Listeners are set here so callbacks reach this provider as soon as the manager starts.
        adManager.setSyncListener(this);
        
        if (isTestMode || MEDIALETS_USE_TEST_SERVERS) {
        	adManager.useTestServers();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Listeners come before start so callbacks triggered by starting reach this provider.
        adManager.setServiceListener(this);
        adManager.setSyncListener(this);
        adManager.start(controller.getHostingActivity());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        adManager.resume(controller.getHostingActivity());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Listeners are detached before stopping; onStart attaches them again.
        adManager.setServiceListener(null);
        adManager.setSyncListener(null);
        adManager.stop(controller.getHostingActivity());
    }
	
    /**
     * Handle when the Service has connected
     */
    public void onServiceConnected() {
        // prepare to synchronize
        medialetsAdView.prepare();
    }
    
    /**
     * Handle when the banner advertising is visible
     */
    public void onAdVisible(AdView adView) {
    }
    
    /**
     * Handle when the syncronization is complete
     */
    public void onSyncComplete() {
        // prepare the advertising
        medialetsAdView.prepare();
     }
    
    /**
     * Handle when no banner ads are available
     */
    public void onNoAdsAvailable(AdView adView) {
    }
    
    /**
     * Handle with the Medialets advertising view has finished
     */
    public void onFinishedLoadingView(AdView adView) {
    }
      
    /**
     * Handle when the synchronization to the Medialet server has failed.
     */
    public void onSyncFailed(int errorCode) {
    }
      
    /**
     * Handle when synchronization to the Medialets server begins
     */
    public void onSyncStarted() {
    }
    
    /**
     * Handle when the interstitial ad is dismissed
     */
    public void onInterstitialDismissed(AdView adView) {
    }
}
