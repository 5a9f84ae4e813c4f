/*
 * Shows one sponsor image whose URL is the ad id. activate adds a 320 by 50 dip ImageView to the
 * holder and starts an AsyncTask that downloads the bitmap, retrying at once on corrupt data,
 * connection errors or running out of memory, up to eight attempts. On success the image is shown;
 * on failure the controller is told, and unless it handles that, a Handler message reruns the
 * whole download a minute later. doDeactivate removes that message, cancels the task and recycles
 * the image.
 */
package com.belronor.android.framework.ui.ad;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.UnitsConvertor;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

public class SponsorAdProvider extends AdViewController.AdProvider {
	protected static final String TAG = SponsorAdProvider.class.getSimpleName();
	
	private static final int SPONSOR_BANNER_HEIGHT = UnitsConvertor.convertDipToPx(50);
	private static final int SPONSOR_BANNER_WIDTH = UnitsConvertor.convertDipToPx(320);
    
	private static final int SPONSOR_BANNER_BACKGROUND = android.R.color.background_dark;
	/**
	 * 60 × 1000 = 60000 ms between a failed download round and the next one.
	 */
	private static final int DOWNLOAD_RETRY_PERIOD = 60 * 1000; // 1 minute
	/**
	 * Message code the Handler matches to rerun the download.
	 */
	private static final int MSG_RETRY_DOWNLOAD = 221;
	
	private AsyncTask<Void, Void, Bitmap> updateTask;
	
    protected String imgUrl;
    protected Bitmap image;
    protected ImageView imageAdView;
    
    
    public SponsorAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
    }

    @Override
	public void activate() {
        super.activate();
        
        imageAdView = new ImageView(controller.getHostingActivity());
        controller.getAdHolder().setBackgroundResource(SPONSOR_BANNER_BACKGROUND);
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                SPONSOR_BANNER_WIDTH,
        		SPONSOR_BANNER_HEIGHT);
        controller.getAdHolder().addView(imageAdView, layoutParams);
        imageAdView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        downloadAdImage();
    }
    
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        
        messageQueue.removeMessages(MSG_RETRY_DOWNLOAD);
        if (updateTask != null) {
        	// A cancelled AsyncTask does not call onPostExecute, so a late result cannot reach the
        	// view nulled below.
        	updateTask.cancel(true);
        }
        imageAdView = null;
        if (image != null) {
        	image.recycle();
        }
    }
    
    @Override
    protected void validateAdConfig() throws AdViewController.IllegalAdConfigException {
    	super.validateAdConfig();
    	// The whole ad id is used as the image URL.
    	imgUrl = ad.getId();
    }
    
    private void downloadAdImage() {
    	updateTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
                boolean canLoadImage = false;
                int attempt = 0;
                do {
                    try {
                        bitmap = WSIServerConnector.getConnector().loadBitmap(imgUrl);
                        // Set even if loadBitmap returns null; that null then reaches
                        // onPostExecute as a failed delivery.
                        canLoadImage = true;
                    } catch (BitmapCorruptedException bce) {
                        ++attempt;
                        if (!canRetryDownloading(attempt, "The sponsor bitmap image was corrupted", bce)) {
                            break;
                        }
                    } catch (ConnectionException ce) {
                        ++attempt;
                        if (!canRetryDownloading(attempt, "Failed to connect to the server", ce)) {
                            break;
                        }
                    } catch (OutOfMemoryError oome) {
                        // Asks for a garbage collection before counting this as a failed attempt
                        // and retrying.
                        System.gc();
                        ++attempt;
                        if (!canRetryDownloading(attempt, "Memory limit has reached: " + oome.getMessage(), oome)) {
                            break;
                        }
                    }
                } while (!canLoadImage);
                return (canLoadImage ? bitmap : null);
			}
			
			private boolean canRetryDownloading(int attempt, String errorMes, Throwable t) {
                // attempt counts failures: failures 1 to 7 retry and the 8th returns false, so
                // loadBitmap runs at most eight times, with no pause between tries.
                if (attempt <= 7) {
                    Log.d(TAG, errorMes + ". Retrying...");
                } else {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.e(TAG, "An error occurred while getting the sponsor image: " + errorMes, t);
                    }
                    return false;
                }
                return true;
            }
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// Results arriving after deactivation are dropped.
				if (active) {
					if (result == null) {
						// When the controller handles the failure, no retry is scheduled.
						if (controller.onAdDeliveryFailed()) {
							return;
						}
			            messageQueue.sendEmptyMessageDelayed(MSG_RETRY_DOWNLOAD, DOWNLOAD_RETRY_PERIOD);
					} else {
						image = result;
			            imageAdView.setImageBitmap(image);
			        }
				}
			}
		}.execute();
    }
    
    /**
     * Created without a Looper argument, so messages run on the thread that constructed this
     * provider.
     */
    protected Handler messageQueue = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RETRY_DOWNLOAD:
            	downloadAdImage();
                break;

            default:
            	if (WxAppConfigInfo.DEBUG) {
            		Log.d(TAG, "unknown message");
            	}
                break;
            }
        }
    };
}
