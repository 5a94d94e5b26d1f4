/*
 * Runs a caller's action around an interstitial ad, with the subclass deciding through
 * getRunTiming whether it runs before the ad, after showing, on close, or on close or failure.
 * show stores the action, and runPendingAction clears it after running, so it runs at most once
 * per call to show. Static fields track audio pause broadcasts and are shared by all instances.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class InterstitialHelperBase {
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            if (intent != null && "".equals(intent.getAction())) {
                String playbackStateString = intent.getStringExtra("");
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (AudioPlayback.PlaybackState.valueOf(playbackStateString)) {
                    case Paused:
                        // Only a pause that arrives while awaitingPause is set records its item,
                        // and the flag is then cleared so later pauses are ignored.
                        if (awaitingPause) {
                            pendingItem = intent.getParcelableExtra("");
                            awaitingPause = false;
                        }
                        break;
                    case Preparing:
                    case Playing:
                    case Stopped:
                        break;
                }
            }
        }
    }

    protected abstract boolean canShowAd(Activity activity);

    private Runnable pendingAction;

    protected abstract boolean hasAdFailed();

    protected abstract boolean isAdLoaded();

    protected abstract void loadAd();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Replaces any action still pending from an earlier call. If the ad is not shown, the action
     * runs now whatever the timing, so it is never left waiting for a close or failure that will
     * not come.
     */
    public final boolean show(Activity activity, Runnable action) {

        pendingAction = action;

        if (getRunTiming() == AdRunTiming.RUN_BEFORE_SHOWING) {
            // Run the pending action before attempting to show the interstitial
            runPendingAction();

            AdLoader.reloadInterstitials();
        }

        boolean shown = showAd(activity);

        if (!shown || getRunTiming() == AdRunTiming.RUN_AFTER_SHOWING) {
            // Run the pending action after showing the interstitial
            runPendingAction();

            AdLoader.reloadInterstitials();
        }

        return shown;
    }

    protected abstract boolean showAd(Activity activity);

    protected abstract AdRunTiming getRunTiming();

    /**
     * Called by subclasses when the ad closes; interstitials are reloaded whatever the timing.
     */
    protected final void onAdClosed() {

        if (getRunTiming() == AdRunTiming.RUN_ON_CLOSED ||
            getRunTiming() == AdRunTiming.RUN_ON_CLOSED_OR_FAILED) {

            runPendingAction();
        }

        AdLoader.reloadInterstitials();
    }

    protected final void onAdFailed() {

        if (getRunTiming() == AdRunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }

        AdLoader.reloadInterstitials();
    }

    protected void onAdDismissed() { }

    // ---------------------------------------------------------------------------------------------
    // Auto pause concerns
    static AudioServiceReceiver audioReceiver = null;
    static Context appContext;
    static LocalBroadcastManager localBroadcastManager;
    static boolean awaitingPause;
    boolean loaded = true;

    static AudioItem pendingItem;  // audio item received while awaiting a pause

    // ---------------------------------------------------------------------------------------------
    // Utility
    static void unregisterAudioReceiver() {

        if (audioReceiver != null) {
            try {
                localBroadcastManager.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("InterstitialHelperBase", "IllegalArgumentException calling unRegisterReceiver: " + e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later call does nothing.
            audioReceiver = null;
        }
    }


}
