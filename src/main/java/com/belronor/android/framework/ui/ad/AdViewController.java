/*
 * Drives one ad slot. showAd always clears the slot first, then builds a provider from the ad type
 * and lets it validate its config. Only after that does it make the holder visible and activate
 * the provider. The provider field is the only shared state, and it is set only after validation,
 * so lifecycle calls and hideAd reach only a validated, activated provider. Providers report
 * failure through onAdDeliveryFailed, which tears the slot down the same way hideAd does. The
 * nested AdProvider gives subclasses a deactivate that runs once per activation and a base id
 * check.
 */
package com.belronor.android.framework.ui.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.settings.Advertising;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

/**
 * Owns the ad slot of an activity. For the ad settings of the shown tab it picks the provider that
 * the settings name, checks the provider's config, shows the ad holder and activates the provider.
 * When the provider cannot deliver an ad, or there is no ad to show, the holder is hidden. The
 * activity forwards its lifecycle to the controller, which hands it on to the active provider.
 */
public class AdViewController {
    private static final String TAG = AdViewController.class.getSimpleName();

    private final Activity hostingActivity;
    private final ViewGroup adHolder;

    /**
     * Null whenever no ad is shown; otherwise it holds the provider that passed validateAdConfig
     * and was activated.
     */
    private AdProvider provider;

    /**
     * @param hostingActivity the activity that shows the ads
     * @param adHolder the view the ads are put in; it is hidden until an ad provider is active
     */
    public AdViewController(Activity hostingActivity, ViewGroup adHolder) {
        this.hostingActivity = hostingActivity;
        this.adHolder = adHolder;
        // Hidden from the start, so the empty holder takes no space before the first showAd.
        adHolder.setVisibility(View.GONE);
    }

    public Activity getHostingActivity() {
        return hostingActivity;
    }

    public ViewGroup getAdHolder() {
        return adHolder;
    }

    /**
     * Shows the ads that the given settings describe, in place of the current ones.
     *
     * @param ad the ad settings of the shown tab; null shows no ad
     */
    public void showAd(Advertising ad) {
        // Clears the previous provider and its views first, so a null or failed request leaves the
        // slot empty and hidden instead of showing the old ad.
        hideAd();
        if (ad == null) {
            return;
        }
        AdProvider newProvider;
        try {
            // Null means the type is missing or has no provider. The provider constructors may
            // also throw IllegalAdConfigException, which is caught below.
            newProvider = createProvider(ad);
            if (newProvider == null) {
                if (WxAppConfigInfo.DEBUG) {
                    Log.w(TAG, "showAd: no ad provider for type " + ad.getType());
                }
                return;
            }
            // Runs before the provider is stored, so a rejected config never becomes the current
            // provider and the holder stays hidden.
            newProvider.validateAdConfig();
        } catch (IllegalAdConfigException e) {
            if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "showAd: invalid ad config, id = " + ad.getId(), e);
            }
            return;
        }
        provider = newProvider;
        // The holder becomes visible before activate, so the provider puts its ad view into a
        // container that is already shown.
        adHolder.setVisibility(View.VISIBLE);
        provider.activate();
    }

    /**
     * Stops the current ad provider, empties the ad holder and hides it.
     */
    public void hideAd() {
        // deactivate does nothing on an inactive provider and the field is cleared here, so
        // calling hideAd twice in a row is harmless.
        if (provider != null) {
            provider.deactivate();
            provider = null;
        }
        // Removes whatever view the provider added, so the next provider starts with an empty
        // holder.
        adHolder.removeAllViews();
        adHolder.setVisibility(View.GONE);
    }

    /**
     * Called by the active provider when it could not get an ad: the ad holder is hidden and the
     * provider stopped.
     *
     * @return true, as the controller has taken over and the provider must not retry
     */
    public boolean onAdDeliveryFailed() {
        if (WxAppConfigInfo.DEBUG) {
            Log.d(TAG, "onAdDeliveryFailed: hiding the ad view");
        }
        // Goes through hideAd, so the failing provider is deactivated and dropped, and later
        // lifecycle calls no longer reach it.
        hideAd();
        return true;
    }

    public void onStart() {
        // Lifecycle calls are dropped while no provider is set; the same holds for the three
        // methods below.
        if (provider != null) {
            provider.onStart();
        }
    }

    public void onResume() {
        if (provider != null) {
            provider.onResume();
        }
    }

    public void onPause() {
        if (provider != null) {
            provider.onPause();
        }
    }

    public void onStop() {
        if (provider != null) {
            provider.onStop();
        }
    }

    private AdProvider createProvider(Advertising ad) throws IllegalAdConfigException {
        // Checked first because a switch on a null enum value throws NullPointerException.
        if (ad.getType() == null) {
            return null;
        }
        switch (ad.getType()) {
        case MADS:
            return new MADSAdProvider(ad, this);
        case MEDIALETS:
            return new MedialetsAdProvider(ad, this);
        case MILLENNIAL:
            return new MillennialAdProvider(ad, this);
        case SPONSOR:
            return new SponsorAdProvider(ad, this);
        // A type with no case here yields null, which showAd treats as having no ad to show.
        default:
            return null;
        }
    }

    /**
     * A source of ads. Its config is checked by {@link #validateAdConfig()} before it is activated;
     * while active it puts its ad view in the controller's ad holder.
     */
    public static abstract class AdProvider {
        protected Advertising ad;
        protected AdViewController controller;
        /**
         * Set by activate and cleared by deactivate; it guards doDeactivate so that it runs at
         * most once per activation.
         */
        protected boolean active;

        public AdProvider(Advertising ad, AdViewController controller) {
            this.ad = ad;
            this.controller = controller;
        }

        /**
         * Starts showing ads; subclasses call super first.
         */
        public void activate() {
            active = true;
        }

        /**
         * Stops showing ads; does nothing when the provider is not active.
         */
        public final void deactivate() {
            if (active) {
                active = false;
                doDeactivate();
            }
        }

        /**
         * Releases what {@link #activate()} set up; subclasses call super first.
         */
        protected void doDeactivate() {
        }

        /**
         * Checks the ad settings and reads what the provider needs from them. Subclasses call super
         * first.
         *
         * @throws IllegalAdConfigException when the settings cannot work
         */
        protected void validateAdConfig() throws IllegalAdConfigException {
            // An id that is null or only whitespace, such as "  ", fails here; subclasses add
            // their own checks after this one.
            if (ad.getId() == null || ad.getId().trim().length() == 0) {
                throw new IllegalAdConfigException("the ad id is empty");
            }
        }

        public void onStart() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onStop() {
        }
    }

    /**
     * Thrown when the ad settings of a provider cannot work.
     */
    public static class IllegalAdConfigException extends Exception {
        private static final long serialVersionUID = 1L;

        public IllegalAdConfigException(String message) {
            super(message);
        }
    }
}
