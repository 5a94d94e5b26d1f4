package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's obfuscated permission check, which no package serves. It
 * hands on to the real support library's ContextCompat.
 */
public final class c {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
