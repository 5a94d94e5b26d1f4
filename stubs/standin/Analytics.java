package standin;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it writes each page view to the
 * log.
 */
public final class Analytics {
    public static void sendPageView(String type, String title) {
        Log.i("Analytics", "page view: " + type + " / " + title);
    }
}
