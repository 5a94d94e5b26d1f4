package com.taltatec.infinitelyrics;

import android.net.Uri;

public final class UriIntentFactory {
    /** The address that the screens hand to another app; the flags take no part in it. */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The address to open outside the WebView, its scheme normalised to lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
