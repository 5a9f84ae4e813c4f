/*
 * Shows MADS banner ads in the controller's ad holder and refreshes them on a timer. activate
 * attaches the vertical LinearLayout built in validateAdConfig and calls onResume, which posts an
 * immediate message to the Handler. Each handled message runs updateAdView, whose AsyncTask
 * requests an ad off the main thread, then shows an image or text ad with its click handler and
 * schedules the next refresh a minute later. The paused flag, the single pending message and the
 * updateTask field keep at most one request running and halt refreshing while paused.
 */
package com.belronor.android.framework.ui.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mads.sdk.AdRequest;
import com.mads.sdk.AdResponse;
import com.mads.sdk.ClickBehaviour;
import com.mads.sdk.MadsAdManager;
import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.ConfigParameters;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.weather.R;

public class MADSAdProvider extends AdViewController.AdProvider {
	protected static final String TAG = MADSAdProvider.class.getSimpleName();
	
	private static final int MILLIS_NOW = 0;
	/**
	 * Refresh interval in milliseconds: 60 × 1000 = 60000.
	 */
	private static final int DEFAULT_MADS_AD_UPDATE_PERIOD = 60 * 1000; // 1 minute
	/**
	 * 50 dip converted to pixels for the current screen; used as adView's height in the holder.
	 */
	public static final int MADS_AD_BANNER_HEIGHT = UnitsConvertor.convertDipToPx(50);
	
	private static final String PUBLISHER_SECRET_SEPARATOR = "/";
	private static final String PARAM_TEST_MODE = "TestMode";
	/**
	 * Handler message code; scheduleAdUpdate and cancelAdUpdates use it to find the one pending
	 * refresh.
	 */
	private static final int MESSAGE_MADS_UPDATE_AD = 1;
	
	private MadsAdManager mam = new MadsAdManager();
	
	/**
	 * Non-null while a request is in flight; updateAdView skips any refresh that arrives
	 * meanwhile.
	 */
	protected AsyncTask<AdRequest, Void, MADSResposeWrapper> updateTask;
	
    protected Activity activity;
    protected LinearLayout adView;
    protected Bitmap lastAdImage;
    
    /**
     * Set by onPause and cleared by onResume; a refresh handled while this is true is dropped
     * without rescheduling.
     */
    private boolean paused;
    
    private String publisherId;
    private String secret;
    
    
    public MADSAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
    }

    @Override
	public void activate() {
        super.activate();
        
        // Cached because the background request and the ad views need it; doDeactivate sets it
        // back to null.
        this.activity = controller.getHostingActivity();
        // adView is created in validateAdConfig, so that must have run before activate.
        controller.getAdHolder().addView(adView, FrameLayout.LayoutParams.FILL_PARENT, MADS_AD_BANNER_HEIGHT);
        
        onResume();
    }
    
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        
        // Pending message and running task are cancelled first so no late result fills the view
        // after it is cleared.
        stopAdUpdates();
        clearAdView();
    	activity = null;
    }
    
    @Override
    protected void validateAdConfig() throws AdViewController.IllegalAdConfigException {
    	super.validateAdConfig();
    	
    	// For an id such as "A/B", the first part becomes the publisher id and the second the
    	// secret.
    	String[] params = ad.getId().split(PUBLISHER_SECRET_SEPARATOR);
    	publisherId = params[0];
    	secret = params[1];
    	
    	adView = new LinearLayout (controller.getHostingActivity());
    	adView.setOrientation(LinearLayout.VERTICAL);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		paused = false;
        // If a refresh is already pending, scheduleAdUpdate leaves it alone, so resuming does not
        // move it forward.
        scheduleAdUpdate(MILLIS_NOW);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		paused = true;
	}
	
	private void stopAdUpdates() {
		cancelAdUpdates();
        if (updateTask != null) {
        	// A cancelled AsyncTask does not call onPostExecute, so the view is not touched
        	// afterwards.
        	updateTask.cancel(true);
        	updateTask = null;
        }
	}
	
	protected void updateAdView() {
		if (updateTask != null) {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "MADS Ad update already in progress, skipping update");
			}
			return;
		} else {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "going to update MADS Ad");
			}
		}
		ConfigParameters adParams = ad.getAdParams();
		// Test mode is on only when ad params exist and their TestMode value parses as true.
		boolean isTestMode = adParams != null ? WxAppParserUtils.booleanValue(adParams.get(PARAM_TEST_MODE)) : false; 
    	
    	AdRequest adRequest = new AdRequest();
    	adRequest.setType(isTestMode ? "test" : "live");
    	adRequest.setPublisherId(publisherId);
    	adRequest.setSecret(secret);
    	
    	updateTask = new AsyncTask<AdRequest, Void, MADSResposeWrapper>() {
			@Override
			protected MADSResposeWrapper doInBackground(AdRequest... params) {
				MADSResposeWrapper wrapper = null;
				AdResponse response = mam.requestAd(params[0], activity);
				// Any result other than ERROR or MADSNOAD is treated as an ad to wrap.
				if (!"ERROR".equals(response.getResult()) && !"MADSNOAD".equals(response.getResult())) {
					wrapper = null;
					try {
						wrapper = new MADSResposeWrapper();
						wrapper.respose = response;
						if (response.getImageAd() != null) {
							// The image bitmap is downloaded here too, so onPostExecute only has
							// to place it in an ImageView.
							wrapper.imageAd = mam.requestImage(response.getImageAd().getUrl(), 0);
						} else if (response.getTransparentPixelAd() != null) {
							// Tracking-pixel ads are only reported to their pixel URL; nothing is
							// downloaded for display.
							mam.requestTransparentPixelForTracking(response.getTransparentPixelAd().getPixelUrl(), 0);
						}
					} catch (Exception e) {
						if (WxAppConfigInfo.DEBUG) {
							Log.w(TAG, "error while retrieving MADS Ad", e);
						}
						// A failure while fetching the image or pixel drops the whole response, so
						// it is handled as no ad.
						wrapper = null;
					}
				}
				return wrapper;
			}
			
			@Override
			protected void onPostExecute(MADSResposeWrapper result) {
				// The previous ad is removed and its bitmap recycled even when the provider is no
				// longer active.
				clearAdView();
				if (active) {
					ClickBehaviour clickAction = null;
					if (result != null) {
						if (result.respose.getImageAd() != null) {
							if (WxAppConfigInfo.DEBUG) {
								Log.d(TAG, "MADS returned ImageAd");
							}
							clickAction = result.respose.getImageAd().getClickBehaviour();
							ImageView imageAdView = new ImageView(activity);
							lastAdImage = result.imageAd;
							imageAdView.setImageBitmap(lastAdImage);
							imageAdView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							adView.addView(imageAdView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
						} else if (result.respose.getTextAd() != null) {
							if (WxAppConfigInfo.DEBUG) {
								Log.d(TAG, "MADS returned TextAd");
							}
							clickAction = result.respose.getTextAd().getClickBehaviour();
							TextView textView = new TextView(activity);
							textView.setText(result.respose.getTextAd().getText());
							textView.setGravity(Gravity.CENTER);
							textView.setTextColor(Color.BLACK);
							adView.addView(textView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
						} else if (result.respose.getTransparentPixelAd() != null) {
							if (WxAppConfigInfo.DEBUG) {
								Log.d(TAG, "MADS returned TransparentPixelAd");
							}
						}
						
						if (clickAction != null) {
							final ClickBehaviour clickBehaviour = clickAction;
							adView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									executeClickBehaviour(clickBehaviour);
								}
							});
						} else {
							// Ads without a click behaviour, such as a tracking pixel, leave the
							// banner unclickable instead of keeping the last ad's listener.
							adView.setOnClickListener(null);
						}
					} else {
						if (WxAppConfigInfo.DEBUG) {
							Log.d(TAG, "MADS returned null Ad");
						}
						// When the controller reports it handled the failure, this provider stops
						// here and schedules no further refresh.
						if (controller.onAdDeliveryFailed()) {
							return;
						}
					}
					
					// Clearing the task first lets the next handled message start a new request.
					updateTask = null;
					scheduleAdUpdate();
				}
			}
		};
    	
    	updateTask.execute(adRequest);
	}
	
	protected void executeClickBehaviour(ClickBehaviour clickBehaviour) {
		Intent adAction;
		String clickType = clickBehaviour.getType();
		adAction = new Intent();
		// Only httpclick and click2call set an action: the first views the URL, the second opens
		// the dialer with the protocol-prefixed number.
		if (clickType.equals("httpclick")) {
			adAction.setAction(Intent.ACTION_VIEW);
			adAction.setData(Uri.parse(clickBehaviour.getUrl()));
		} else if (clickType.equals("click2call")) {
			adAction.setAction(Intent.ACTION_DIAL);
			adAction.setData(Uri.parse(clickBehaviour.getProtocolWithUrl()));
		}
		
		try {
			activity.startActivity(adAction);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.ads_unable_to_open_ad, Toast.LENGTH_LONG).show();
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "unable to execute click behaviour intent = " + adAction, e);
			}
		}
	}
	
	protected void clearAdView() {
		// Child views are removed before the bitmap is recycled, so no attached view still draws
		// the freed bitmap.
		adView.removeAllViews();
    	if (lastAdImage != null) {
    		lastAdImage.recycle();
    		lastAdImage = null;
    	}
    }
	
	protected void scheduleAdUpdate() {
		scheduleAdUpdate(DEFAULT_MADS_AD_UPDATE_PERIOD);
	}
	
	protected void scheduleAdUpdate(int millis) {
		// Only one refresh can be pending. If a 60000 ms refresh is queued and scheduleAdUpdate(0)
		// is called, the refresh still fires at its original time.
		if (!messageQueue.hasMessages(MESSAGE_MADS_UPDATE_AD)) {
			messageQueue.sendEmptyMessageDelayed(MESSAGE_MADS_UPDATE_AD, millis);
		}
	}
	
	private void cancelAdUpdates() {
		messageQueue.removeMessages(MESSAGE_MADS_UPDATE_AD);
	}
	
	/**
	 * Created without a Looper argument, so messages run on the thread that constructed this
	 * provider.
	 */
	private Handler messageQueue = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
			// Returning without rescheduling ends the cycle until onResume posts a new message.
			if (paused) {
				if (WxAppConfigInfo.DEBUG) {
					Log.d(TAG, "app is paused skip ad update");
				}
				return;
			}
    		
    		updateAdView();
    	}
    };
    
    /**
     * Carries a response and, for image ads, its downloaded bitmap from doInBackground to
     * onPostExecute.
     */
    private static class MADSResposeWrapper {
    	public AdResponse respose;
    	public Bitmap imageAd;
    }

}
