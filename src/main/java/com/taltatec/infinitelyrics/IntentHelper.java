/*
 * Builds and starts the intents for links the screens open. In-app andromo links go by reflection
 * on the screen's class name, plain addresses through ACTION_VIEW, and store links with a web
 * fallback. The store flags and alternateStoreAppUrl are static settings read by the accessors and
 * by resolveStoreUrl.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    /** The store this build is published in: Google Play while both are false. */
    static boolean amazonStore = false;
    static boolean alternateStore = false;
    /** The alternate store's address of an app, before its package id; none in this build. */
    static String alternateStoreAppUrl = "";

    public static boolean isSupported() {
        return false;
    }

    public static boolean isAmazonStore() {
        return amazonStore;
    }

    public static boolean isAlternateStore() {
        return alternateStore;
    }

    /** The intent that hands an sms or smsto link to a messaging app. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens andromo://&lt;Screen&gt;/&lt;page&gt; on that screen of this app, at that page;
     * false when there is no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            // getPath keeps its leading slash, so the page extra for the link above is "/2".
            intent.putExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE", uri.getPath());
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the address in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The package id that a store sub-link names (details?id=...), "" when it names none. */
    public static String extractPackageId(String subLink) {
        Uri uri = Uri.parse("market://" + subLink);
        // For "details?id=com.example.app" the authority is "details" and the id
        // "com.example.app"; any other sub-link, or one without an id, gives "".
        String packageId = "details".equals(uri.getAuthority()) ? uri.getQueryParameter("id") : null;
        return packageId != null ? packageId : "";
    }

    /** Opens the store app on marketUrl, or the web page webUrl when no app takes it. */
    public static void openMarketLink(Context context, String marketUrl, String webUrl) {
        try {
            openUrl(context, marketUrl);
        } catch (ActivityNotFoundException e) {
            // If no app takes the web address either, this second call's ActivityNotFoundException
            // reaches the caller.
            openUrl(context, webUrl);
        }
    }

    /** The alternate store's address for the sub-link; null when it has none. */
    public static String resolveStoreUrl(Context context, String subLink) {
        String packageId = extractPackageId(subLink);
        if (alternateStoreAppUrl.equals("") || packageId.equals("")) {
            return null;
        }
        return alternateStoreAppUrl + packageId;
    }
}
