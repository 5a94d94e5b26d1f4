/*
 * Holds the banner-position choices that AdLoader.loadAd takes.
 */
package com.taltatec.infinitelyrics;

public final class AdOptions {
    /** Where a banner goes within its layout. */
    public enum AdPosition {
        NONE
    }
}
