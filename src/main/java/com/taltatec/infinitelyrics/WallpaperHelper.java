/*
 * Checks the platform level and whether any app handles ACTION_SET_WALLPAPER, and opens that app.
 * hasWallpaperSetter tells in advance whether showWallpaperSetter's startActivity will find an app
 * or throw ActivityNotFoundException.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

/** The way out when the system "set as" chooser can't start. */
public final class WallpaperHelper {
    /** Whether the system can take a photo for its "set as" chooser as a stream (a content URI). */
    public static boolean supportsStream() {
        // GINGERBREAD is API level 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** Whether the system has a wallpaper setter that showWallpaperSetter can open. */
    public static boolean hasWallpaperSetter() {
        try {
            // The app's own context, for its package manager: the callers hand in none.
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // Null from currentApplication or from resolveActivity both answer false.
            return application != null && new Intent(Intent.ACTION_SET_WALLPAPER)
                    .resolveActivity(application.getPackageManager()) != null;
        } catch (ReflectiveOperationException e) {
            // Covers a missing class or method and a failed invocation alike.
            return false;
        }
    }

    /** Opens the system's wallpaper setter. */
    public static void showWallpaperSetter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
