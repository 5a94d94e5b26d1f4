/*
 * Looks up the theme resource declared for the running activity through the package manager,
 * answering 0 when the activity's component isn't found.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class ActivityStyler {
    /** The theme resource the activity runs with, 0 when it can't be found. */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
