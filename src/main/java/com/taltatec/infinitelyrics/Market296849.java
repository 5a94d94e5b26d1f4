package com.taltatec.infinitelyrics;

import android.content.Context;
import android.widget.Toast;

/**
 * Caller class for launching native market app with the sublink supplied as a parameter. This should be on the activity that wants to call the market intent
 */
public class Market296849 {
    public void runIntent(Context context) {
	    String subLink = context.getApplicationContext().getResources().getString(R.string.Market296849_sublink);

        // Check version
        if (IntentHelper.isAmazonStore()) {
            // Amazon

            // Peel out the package ID
            String packageId = IntentHelper.extractPackageId(subLink);
            // An empty package id shows a toast instead of opening any store.
            if (packageId.length() > 0) {
                // Attempt to open native market client
                IntentHelper.openMarketLink(context, "amzn://apps/" + packageId,
                        "http://www.amazon.com/gp/mas/dl/" + packageId);
            } else {
                // Failed jump
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isAlternateStore()) {
            // Get the store version of the link, if necessary.

            String newUrl = IntentHelper.resolveStoreUrl(context, subLink);
            // A null or empty resolved URL does nothing and shows no message.
            if (newUrl != null && !newUrl.equals("")) {
                IntentHelper.openMarketLink(context, newUrl, newUrl);
            }
        } else {
            // Google Play
            IntentHelper.openMarketLink(context, "market://" + subLink,
                    (subLink.startsWith("details?") || subLink.startsWith("developer?")
                            ? "http://play.google.com/store/apps/"
                            : (subLink.startsWith("dev?")
                            ? "https://play.google.com/store/apps/"
                            : "http://play.google.com/store/")) + subLink
            );
        }
    }
}
