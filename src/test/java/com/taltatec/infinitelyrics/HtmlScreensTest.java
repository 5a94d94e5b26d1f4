/*
 * Runs the same checks against each of the four web-page screens, one parameterized run per class.
 * Each screen is opened with or without a page extra. Its WebViewClient, chrome client, download
 * listener, options menu and back key are then driven directly through Robolectric shadows. Links
 * go to shouldOverrideUrlLoading, and the test inspects the intent the screen starts or the toast
 * it shows. The @Before step opens every screen on its default page, so a test that needs a page
 * extra reopens it.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * Intent extra that carries a page path within the screen's asset folder.
     */
    private static final String PAGE_EXTRA = "com.taltatec.infinitelyrics.NAVIGATION_PAGE";
    private final Class<? extends Activity> screenClass;
    private Activity screen;
    private WebView webView;
    private WebViewClient client;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument, and the name pattern labels each run with its
        // class.
        return Arrays.asList(new Object[][]{{Html122604.class}, {Html122605.class}, {Html122692.class}, {Html122693.class}});
    }

    public HtmlScreensTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /**
     * Replaces screen, webView and client together, so calling it again inside a test points every
     * later check at the new screen.
     */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(screenClass, intent).setup().visible().get();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Before
    public void openDefault() {
        open(null);
    }

    private String folder() {
        return "file:///android_asset/" + screenClass.getSimpleName() + "/";
    }

    /**
     * A true result means the screen took the link over instead of letting the WebView load it.
     * The started activity is then popped, and it is null when the screen started none.
     */
    private Intent route(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensOnDefaultPageOrOnGivenPageOfItsFolder() {
        assertEquals(folder() + "index.html", shadowOf(webView).getLastLoadedUrl());
        View adLayout = screen.findViewById(R.id.contentAdLayout);
        // No banner is available, so the ad layout stays GONE.
        assertEquals(View.GONE, adLayout.getVisibility());

        // A null intent gave the index page; a page extra of "/page2.html" gives that file in the
        // same folder.
        open(new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra(PAGE_EXTRA, "/page2.html"));
        assertEquals(folder() + "page2.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void routesLinksToOtherApps() {
        Intent dial = route("tel:555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        // mailto, geo, market and vnd.youtube links all become ACTION_VIEW, with the link
        // unchanged as the data.
        for (String url : new String[]{"mailto:a@example.com", "geo:0,0?q=x", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = route(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        Intent sms = route("sms:555-0100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0100", sms.getDataString());
        // Ordinary web links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
    }

    @Test
    public void appLinksOpenTheirScreenOrToast() {
        Intent appLink = route("andromo://Html122605/index.html");
        assertEquals(Html122605.class.getName(), appLink.getComponent().getClassName());
        assertEquals("/index.html", appLink.getStringExtra(PAGE_EXTRA));

        // An unknown host starts nothing and toasts the failed_to_open_url message with the whole
        // link filled in.
        assertNull(route("andromo://Nowhere/index.html"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "andromo://Nowhere/index.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReplaysHandedOnLinkOrReloadsLastPage() {
        // The screen remembers the last link it handed on, so about:blank starts that same link
        // again.
        route("tel:555-0100");
        assertEquals("tel:555-0100", route("about:blank").getDataString());

        // After a page the WebView loaded itself, about:blank starts nothing and loads that page
        // again.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertNull(route("about:blank"));
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void telWithoutDialerToasts() {
        // checkActivities(true) makes a start fail when no activity resolves the intent, so the
        // dial intent finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        route("tel:555-0100");
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshBackDownloadAndGeolocation() {
        ShadowWebView shadowWebView = shadowOf(webView);
        // Selecting the refresh item reloads the WebView once and reports the item as handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadowWebView.getReloadInvocations());

        // Back steps through the WebView's history only while it can go back; once canGoBack is
        // false, goBack is not called again.
        shadowWebView.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // A download starts an intent that carries the download URL as data and the MIME type as
        // type.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/pdf", download.getType());
        assertEquals("https://example.com/a.pdf", download.getDataString());

        // A one-element array lets the anonymous callback record its answer; null would mean it
        // was never invoked.
        final Boolean[] allowed = {null};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        // Geolocation prompts are answered with a denial.
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void refreshItemShowsLoadingWhilePageLoads() {
        // Page start expands the refresh item's action view and page finish collapses it again.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        client.onPageStarted(webView, folder() + "index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, folder() + "index.html");
        assertFalse(refresh.isActionViewExpanded());
    }
}
