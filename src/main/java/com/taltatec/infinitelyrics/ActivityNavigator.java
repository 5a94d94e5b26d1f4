/*
 * Starts another screen through the interstitial: the start is wrapped in a Runnable and handed to
 * the shared helper, which decides when it runs.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {
    /** Opens a screen around the interstitial: at once when no ad shows. */
    public static void launch(final Activity activity, final Intent intent) {
        AdLoader.interstitial.show(activity, new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
