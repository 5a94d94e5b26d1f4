/*
 * Its constant names are what InterstitialHelper's getRunTiming parses from the ad's runTiming.
 */
package com.taltatec.infinitelyrics;

/** When InterstitialHelperBase runs its caller's action around an interstitial. */
public enum AdRunTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
