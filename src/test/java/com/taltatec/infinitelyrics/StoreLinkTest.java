/*
 * Checks which address the market link classes open by switching the static store flags on
 * IntentHelper and reading the data of the next started activity. Each test may change those
 * flags, so the @After step resets them to the default store with no alternate address.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Activity activity = Robolectric.setupActivity(MainActivity.class);

    @After
    public void backToGooglePlay() {
        IntentHelper.amazonStore = false;
        IntentHelper.alternateStore = false;
        IntentHelper.alternateStoreAppUrl = "";
    }

    /** Only a browser is installed: it takes the web address. */
    private void installBrowserFor(String url) {
        // With checkActivities on, an intent that no activity resolves is not started, so only the
        // registered web address can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    private String opened() {
        // Null when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void withoutStoreAppOpensWebPage() {
        installBrowserFor("http://play.google.com/store/apps/details?id=com.taltatec.infinitelyrics");
        // No store app resolves the store link, so the web address is the one that opens.
        new Market296453().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.taltatec.infinitelyrics", opened());
    }

    @Test
    public void amazonOpensItsStoreOrToastsWithoutPackage() {
        IntentHelper.amazonStore = true;
        // Without checkActivities every intent is accepted, so the store-app link opens.
        new Market296453().runIntent(activity);
        assertEquals("amzn://apps/com.taltatec.infinitelyrics", opened());

        // Once only a browser resolves intents, the store-app link fails and the web address is
        // used.
        installBrowserFor("http://www.amazon.com/gp/mas/dl/com.taltatec.infinitelyrics");
        new Market296453().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.taltatec.infinitelyrics", opened());

        // This link opens nothing and shows the unable_to_open_market_link toast instead.
        new Market296849().runIntent(activity);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsAddressWhenItHasOne() {
        IntentHelper.alternateStore = true;
        // With no address set, the alternate store opens nothing.
        new Market296453().runIntent(activity);
        assertNull(opened());

        IntentHelper.alternateStoreAppUrl = "https://store.example.com/app/";
        new Market296453().runIntent(activity);
        // The package name is appended directly to the alternate store's address.
        assertEquals("https://store.example.com/app/com.taltatec.infinitelyrics", opened());
        // Neither alternate-store case showed a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
