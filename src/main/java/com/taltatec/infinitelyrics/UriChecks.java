/*
 * Classifies and formats the addresses a WebView screen meets, deciding what it keeps, what it
 * hands on and how it shows them.
 */
package com.taltatec.infinitelyrics;

import android.net.Uri;

public final class UriChecks {
    /** Links into this app: andromo://&lt;Screen&gt;/&lt;page&gt;. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** Addresses that stay in the WebView: web pages and the app's own asset pages. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        // The schemes compare ignoring case; the asset prefix doesn't.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || uri.toString().startsWith("file:///android_asset/");
    }

    /** The tel: address of the number that a tel link names. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** The address as a reader sees it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        // Example: "a%20b" reads "a b".
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme, e.g. "example.com/a" for "https://example.com/a". */
    public static String formatDisplayUrl(String url) {
        return url.replaceFirst("^(?i)https?://", "");
    }
}
