/*
 * Fills a screen's banner layout from the ad network. It also keeps one interstitial for the whole
 * process in a static field, which ActivityNavigator shows around screen starts and
 * reloadInterstitials asks to load again.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import standin.AdNetwork;

/**
 * Loads the screens' banners and holds the interstitial, both from the ad network stand-in.
 */
public final class AdLoader {
    static final InterstitialHelper interstitial = new InterstitialHelper();

    /** Shows the network's banner in the layout; with none, leaves the layout empty and hidden. */
    public static void loadAd(Activity activity, LinearLayout layout, AdOptions.AdPosition position) {
        View banner = AdNetwork.requestBanner(activity);
        // Cleared first so that loading again replaces the old banner rather than adding a second
        // one.
        layout.removeAllViews();
        if (banner != null) {
            layout.addView(banner);
        }
        // GONE, not INVISIBLE, so an empty layout takes no room on the screen.
        layout.setVisibility(banner != null ? View.VISIBLE : View.GONE);
    }

    public static void reloadInterstitials() {
        interstitial.loadAd();
    }

    /** The ad network's interstitial. */
    static final class InterstitialHelper extends InterstitialHelperBase {
        final AdNetwork.Interstitial ad = new AdNetwork.Interstitial();

        @Override
        protected boolean canShowAd(Activity activity) {
            return isAdLoaded() && !activity.isFinishing();
        }

        @Override
        protected boolean hasAdFailed() {
            return ad.hasFailed();
        }

        @Override
        protected boolean isAdLoaded() {
            return ad.isLoaded();
        }

        @Override
        protected void loadAd() {
            // Skips the load while an ad is already loaded, so a ready ad isn't replaced.
            if (!isAdLoaded()) {
                ad.load();
            }
        }

        @Override
        protected boolean showAd(Activity activity) {
            // The && keeps ad.show from being called unless the ad is loaded and the activity
            // isn't finishing.
            return canShowAd(activity) && ad.show(activity);
        }

        @Override
        protected AdRunTiming getRunTiming() {
            // Enum.valueOf throws IllegalArgumentException when runTiming isn't exactly one of the
            // constant names.
            return AdRunTiming.valueOf(ad.runTiming);
        }
    }
}
