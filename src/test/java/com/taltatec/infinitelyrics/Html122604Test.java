/*
 * Checks that the page screen loads the page named in its intent extra only while that path stays
 * inside its own asset folder, and otherwise falls back to the folder's index page.
 */
package com.taltatec.infinitelyrics;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Html122604Test {
    /**
     * Builds and sets up the screen with the given path in the page extra, then reads back the URL
     * its WebView loaded last.
     */
    private String loadedFor(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html122604.class)
                .putExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE", page);
        WebView webView = Robolectric.buildActivity(Html122604.class, intent).setup().get().findViewById(R.id.webView1);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void refusesPagePathThatStepsUpAFolder() {
        String defaultPage = "file:///android_asset/Html122604/index.html";
        assertEquals(defaultPage, loadedFor("/../Html122605/index.html"));
        // %2E%2E is the percent-encoded form of "..", so encoding the step does not get it past
        // the check.
        assertEquals(defaultPage, loadedFor("/a/%2E%2E/index.html"));
        // Backslashes used as separators are refused in the same way.
        assertEquals(defaultPage, loadedFor("/a\\..\\index.html"));
        // A path that stays inside is joined to the folder with a single slash between them.
        assertEquals("file:///android_asset/Html122604/a/b.html", loadedFor("/a/b.html"));
    }
}
