/*
 * Shows the splash layout and, when the settings carry a sponsor image config, loads the sponsor
 * image through a SponsorImageController while a timer runs on the main-thread Handler.
 * startShowing and stopShowing pair up around visibility. onStart and onHiddenChanged(false) start
 * a showing, and onStop and onHiddenChanged(true) end it. The showing flag keeps a second start
 * from posting a second timer or notifying the listener twice. When the timer fires, finishShowing
 * ends the showing and calls onDisappeared; a sponsor image with a longer display time moves that
 * timer later.
 */
package com.belronor.android.weather.ui.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belronor.android.framework.settings.SponsorImageConfig;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.SponsorImageController;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;

/**
 * The splash screen, with the sponsor image when one is available. Each time it is shown it tells
 * the appearance listener, and after TIME_TO_SHOW_SPLASH_SCREEN (or the sponsor image's display
 * time, when longer) it tells the listener it is done; the activity then goes on with its content.
 * The listener is not kept over a restore, so the owner sets it again.
 */
public class SplashFragment extends MapAppFragment implements SponsorImageController.SponsorImageCallback {

    private static final String TAG = SplashFragment.class.getSimpleName();

    /**
     * May be null; both listener calls are then skipped, but the timer still runs and still ends
     * the showing.
     */
    private OnAppearanceChangedListener appearanceListener;

    private final Handler handler = new Handler();

    private SponsorImageController sponsorImageController;

    /**
     * True between startShowing and stopShowing; it blocks double starts and makes a sponsor image
     * that arrives late drop out.
     */
    private boolean showing;

    /**
     * Wall-clock start of the current showing, the base from which a sponsor image's display time
     * is measured.
     */
    private long shownAt;

    private final Runnable finishShowing = new Runnable() {
        @Override
        public void run() {
            stopShowing();
            if (appearanceListener != null) {
                appearanceListener.onDisappeared(SplashFragment.this);
            }
        }
    };

    public void setAppearanceListener(OnAppearanceChangedListener appearanceListener) {
        this.appearanceListener = appearanceListener;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_splash;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.SPLASH;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden fragment is not on screen, so it waits for onHiddenChanged(false) instead.
        if (!isHidden()) {
            startShowing();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopShowing();
    }

    /**
     * The navigator shows the kept splash again rather than adding a new one.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopShowing();
        } else if (isResumed()) {
            startShowing();
        }
    }

    private void startShowing() {
        if (showing) {
            return;
        }
        showing = true;
        shownAt = System.currentTimeMillis();
        if (appearanceListener != null) {
            appearanceListener.onAppeared(this);
        }
        SponsorImageConfig sponsorConfig = ((WeatherApp) mapApp).getSettingsAccessor().getSponsorImageConfig();
        if (sponsorConfig != null) {
            // A fresh controller for each showing; stopShowing cancels and drops it, so the
            // controller of an earlier showing has already been cancelled.
            sponsorImageController = new SponsorImageController(sponsorConfig);
            sponsorImageController.requestSponsorImage(this);
        }
        handler.postDelayed(finishShowing, WxAppUtilStatics.TIME_TO_SHOW_SPLASH_SCREEN);
    }

    private void stopShowing() {
        showing = false;
        // Removing the pending timer keeps a stopped splash from calling onDisappeared later.
        handler.removeCallbacks(finishShowing);
        if (sponsorImageController != null) {
            sponsorImageController.cancel();
            sponsorImageController = null;
        }
    }

    @Override
    public void onSponsorImageReady(Bitmap sponsorImage) {
        // Drops an image that arrives after the showing ended or once the view is gone.
        if (!showing || getView() == null) {
            return;
        }
        ImageView sponsorView = (ImageView) getView().findViewById(R.id.splash_sponsor_image);
        sponsorView.setImageBitmap(sponsorImage);
        sponsorView.setVisibility(View.VISIBLE);
        // The sponsor image stays for its display time, counted from when the splash appeared.
        long displayMs = sponsorImageController.getConfig().getDisplayTime() * 1000L;
        long left = shownAt + displayMs - System.currentTimeMillis();
        // Example: a display time of 5 s gives displayMs 5000. If the image arrives 1200 ms after
        // shownAt, left is 3800, and when 5000 exceeds TIME_TO_SHOW_SPLASH_SCREEN the timer is
        // reposted for 3800 ms. A display time not above the default, or one already used up,
        // keeps the original timer.
        if (displayMs > WxAppUtilStatics.TIME_TO_SHOW_SPLASH_SCREEN && left > 0) {
            handler.removeCallbacks(finishShowing);
            handler.postDelayed(finishShowing, left);
        }
    }

    @Override
    public void onSponsorImageNotAvailable() {
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "no sponsor image");
    }
}
