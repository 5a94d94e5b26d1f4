package standin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad network, which can't be had here: it never has an ad to show (no fill).
 */
public final class AdNetwork {
    /** The banner to show, or null when there is none. */
    public static View requestBanner(Context context) {
        return null;
    }

    public static final class Interstitial {
        /** When the app runs its action around this placement: the name of an AdRunTiming. */
        public String runTiming = "RUN_ON_CLOSED_OR_FAILED";
        private boolean failed;

        public void load() {
            failed = true;
        }

        public boolean isLoaded() {
            return false;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Shows the loaded ad; false when there is none to show. */
        public boolean show(Activity activity) {
            return false;
        }
    }
}
