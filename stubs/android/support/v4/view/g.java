package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu item helper, which no package serves. It
 * hands on to the framework: b expands the item's action view (the refresh item's loading
 * state), a collapses it again.
 */
public final class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
