/*
 * Hosts a WebView that shows one of three things, in order of preference: an asset page named by a
 * navigation intent extra, the state saved before recreation, or a default URL from resources.
 * onCreate configures the WebView and attaches two clients. UrlLoadingWebViewClient routes link
 * loads through handleUrl, which hands phone, mail, map, store, video, SMS and app links to other
 * apps and lets ordinary web URLs load in place. PermissionWebChromeClient grants storage quota
 * and answers geolocation prompts, parking a pending callback and origin that
 * onRequestPermissionsResult completes and clears. The pageLoading flag, set by the page
 * callbacks, lets the refresh menu item show a loading indicator even when the menu is built after
 * a load has started.
 */
package com.taltatec.infinitelyrics;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * An activity for displaying a combination of local and remote HTML content.
 */
public class Html122693 extends AndromoActivity {
    // ---------------------------------------------------------------------------------------------
    // WebView HTML activity fields.
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first; its action view is
     * expanded and collapsed to act as the loading indicator.
     */
    MenuItem refreshMenuItem;

    // The theme this activity runs with
    int themeId = -1;

    private int savedThemeIndex = -1;

    /**
     * When true, handleUrl skips its SMS interception and sends the remaining non-web links
     * through its external-links branch to other apps instead of the WebView.
     */
    private boolean externalLinks = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the indicator.
     */
    private boolean pageLoading = false;

    // Permissions handling
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate together, so changing it turns pinch zoom
     * and the wide overview layout on or off as a unit.
     */
    private boolean zoomEnabled = true;

    /**
     * Fine and coarse location are always requested together under request code 1, which
     * onRequestPermissionsResult uses to recognise the answer.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds the WebView's geolocation callback while a rationale dialog or system permission
     * request is open; it is set together with pendingGeoOrigin, and both are cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * One checker shared by all instances of this activity, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // ---------------------------------------------------------------------------------------------
    // Menu handling methods.
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ---------------------------------------------------------------------------------------------
    // Activity life cycle methods.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the theme once.
        if (themeId == -1) {
            // -1 marks the theme as unresolved, so it is looked up only once per instance.
            themeId = ActivityStyler.getThemeId(this);
        }

        setToolbarTitle(R.string.Html122693_activity_title);

        // Create a WebView, forcing it to support javascript.
        CookieSyncManager.createInstance(this);
        // The WebView comes from the layout, so the content view must already be set when this
        // runs or the lookup finds nothing.
        webView = findViewById(R.id.webView1);
        // Both clients are installed before any load below, so the first page's link handling,
        // quota requests and geolocation prompts already go through them.
        webView.setWebChromeClient(new PermissionWebChromeClient());
        // Only the setting is gated here; PermissionWebChromeClient also checks geolocationEnabled
        // and denies every prompt when it is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is the package's own databases folder, e.g. a package named p.q gives
        // "/data/data/p.q/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, hence the
        // version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode and accept third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState is only available after ECLAIR_MR1, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons stay hidden either
        // way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type go to whichever app
        // handles ACTION_VIEW for them, and if none does, IntentHelper.openUrl tries the URL on
        // its own.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // opening as a regular URL
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The webview is populated in order of preference, first by an internal page provided in a navigation item. Next,
        //  retained state is loaded, and finally the default page is loaded.

        String internalUrl = "";

        // Grab and react to the incoming intent which dictates what's to be shown.
        Intent startingIntent = getIntent();
        // A null intent leaves no navigation page, so the later branches choose between saved
        // state and the default page.
        if (startingIntent != null) {
            // Check for a navigation page extra.
            internalUrl = startingIntent.getStringExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE");
        }

        if (internalUrl != null && !internalUrl.equals("")) {
            // Load an internal html resource.
            internalUrl = "file:///android_asset/Html122693" + internalUrl;
            webView.loadUrl(internalUrl);
        } else if (savedInstanceState != null) {
            // No described content; restore if we have saved state.
            webView.restoreState(savedInstanceState);
        } else {
            // Nothing set, load the default page for this activity.
            String defaultUrl = getString(R.string.Html122693_webview_content);
            // Used only on a fresh start with neither a navigation page nor saved state.
            webView.loadUrl(defaultUrl);
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call for the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdOptions.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so the page-load callbacks and showLoadingIndicator can reach the item once the
        // menu exists.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu was built, when showLoadingIndicator found no
        // item; this replays the indicator.
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdOptions.AdPosition.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Monitor the back button so that it backs up the WebView stack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through the WebView's history first and the key is consumed; the activity
            // handles it only when there is nothing to go back to.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item selected - was it the refresh menu?
        if (item.getItemId() != R.id.refresh) {
            // No, apply normal behavior.
            return super.onOptionsItemSelected(item);
        }

        // Yes, reload the webview.
        if (webView != null) {
            // A null WebView just skips the reload; the refresh item is still reported as handled.
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's own pause and resume are called by name through invokeWebViewMethod, which
        // ignores lookup or call failures.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume; onPageFinished also forces a
        // sync after each page.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the code used by both permission requests in PermissionWebChromeClient;
        // results with any other code, or with no parked callback, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {

            // An empty result array, as when the request is interrupted, counts as a denial;
            // otherwise one denied entry is enough, e.g. [GRANTED, DENIED] gives false.
            boolean grantedAll = grantResults.length > 0;
            if (grantedAll) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        grantedAll = false;
                        break;
                    }
                }
            }

            // The third argument false means the WebView does not remember the answer, so the
            // origin is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, grantedAll, false);
            // Clearing both fields makes a stray later result with code 1 fall through to the
            // superclass instead of reusing a finished callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the same bundle; onCreate restores it only when no
        // navigation page extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles the WebView's browser-level requests: database storage quota and geolocation
     * prompts.
     */
    private final class PermissionWebChromeClient extends WebChromeClient {

        /**
         * Every quota request is granted at twice the estimate, e.g. an estimated 5 MB database
         * gets a 10 MB quota; the current and total used quotas are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url_string, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grant double the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, every origin is denied at once without touching runtime
            // permissions.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be held for the origin to be allowed
                // without asking.
                if (ContextCompat.checkSelfPermission(Html122693.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122693.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have location granted, let it go through.
                    callback.invoke(origin, true, false);
                } else {
                    // Parked for onRequestPermissionsResult, which answers the WebView once the
                    // user responds to the system request.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system suggests an explanation for either permission, a dialog is
                    // shown first, and the system request follows only a press of OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122693.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122693.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the needed permission(s)
                                        ActivityCompat.requestPermissions(Html122693.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin at once, without any system
                                        // request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog by back or an outside touch is treated the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html122693.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Without a rationale, the system permission dialog is requested straight
                        // away.
                        ActivityCompat.requestPermissions(Html122693.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it (false) or it is consumed (true),
     * and remembers in lastUrl the last URL it handled, so a following about:blank load can be
     * redirected to it.
     */
    private final class UrlLoadingWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, builds the intent from the scheme through
         * IntentHelper, and shows a toast on any exception; the SMS caller ignores the result.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            Intent intent = null;
            lastUrl = uri.toString();

            try {
                intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The checks run in order: app links first, then the fixed schemes, then the
         * external-links branch, then the asset and about:blank cases. Because of this, a tel
         * link, for example, never reaches the externalLinks logic.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // App links are never loaded in the WebView; a failed launch only shows a toast.
                if (!IntentHelper.openAppLink(Html122693.this, uri)) {
                    Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            //START INTERCEPTED URI links
            if ("tel".equals(scheme)) {
                // The tel link is converted by UriChecks and given to ACTION_DIAL, which opens the
                // dialer without placing the call.
                Uri telUri = UriChecks.toDialUri(uri);

                launchIntent(Intent.ACTION_DIAL, UriIntentFactory.withFlags(telUri, 5432), R.string.dialer_not_available);
                return true;
            }

            // Checked only when externalLinks is off; with it on, SMS links reach the
            // external-links branch below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Launch external app using whatever scheme we're provided
                launchExternalUri(UriIntentFactory.withFlags(uri, 5432), scheme);
                return true;
            }

            // mailto, geo, market and vnd.youtube all open with ACTION_VIEW and differ only in the
            // flags passed to UriIntentFactory and the toast shown when no app responds.
            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // END SPECIAL CASES
            // Figure out where we're sending the user based on whether link handling should happen inside of the WebView or not.
            if (externalLinks) {
                // Special handling if external links option is on
                String newUri = null;
                Uri parsedUri = null;
                // Web URLs keep loading in the WebView even in this mode; anything else is
                // converted by UriIntentFactory and handed to IntentHelper.openUrl, and the
                // navigation is consumed whether or not an app was found.
                try {
                    if (UriChecks.isWebUrl(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    parsedUri = UriIntentFactory.toExternalUri(uri);
                    newUri = parsedUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), newUri);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUri;
                    return true;
                } catch (Exception e1) {
                    // Fall through to the failure message below.
                }

                // Reached only after an exception in the try block. A web URL gets a formatted
                // display URL in the toast, a converted URI reports its converted form and becomes
                // lastUrl, and anything else reports the original.
                if (UriChecks.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (parsedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUri;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                // Every failure path here consumes the navigation, so the WebView does not load a
                // URI that could not be handed off.
                lastUrl = uriString;
                return true;
            }

            // Loads of this asset folder are left to the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) return false;

            // An about:blank load is never shown. If the last handled URL had one of the
            // intercepted schemes, it goes through handleUrl again and reopens the external app,
            // e.g. after a geo link the map intent relaunches; otherwise the last URL is reloaded
            // in the WebView.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // If "about:blank" then check what we've been loading
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {

                    boolean interceptedUriSchemeMatched = false;
                    String lastUriScheme = lastUri.getScheme();

                    // Covers the schemes intercepted above plus one further custom scheme; a newly
                    // intercepted scheme must be added here too in order to be replayed.
                    if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)) {
                        interceptedUriSchemeMatched = true;
                    } else if ("geo".equals(lastUriScheme)) {
                        interceptedUriSchemeMatched = true;
                    } else if ("market".equals(lastUriScheme)) {
                        interceptedUriSchemeMatched = true;
                    } else if ("vnd.youtube".equals(lastUriScheme)) {
                        interceptedUriSchemeMatched = true;
                    } else if ("sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                        interceptedUriSchemeMatched = true;
                    }

                    if (interceptedUriSchemeMatched) {
                        // The recursion goes only one level deep, since lastUri has one of these
                        // schemes and so cannot take the about:blank branch again.
                        handleUrl(webView, lastUri);
                    } else {
                        // Otherwise reload the last normal URL.
                        webView.loadUrl(lastUrl);
                    }
                }

                return true;
            }

            // All other URLS are presumed to be HTML, loaded in-app and otherwise behave like a web browser.
            lastUrl = uriString;
            // Every other URL loads in place and becomes the replay target for a later
            // about:blank.
            return false;
        }

        /**
         * Like launchExternalUri but with an explicit action. lastUrl is set before the attempt,
         * so even a failed launch is what about:blank replays, and a resource id of 0 suppresses
         * the toast. All callers here ignore the result.
         */
        private boolean launchIntent(String action, Uri uri, int badLaunchStringResource) {
            Intent intent = null;
            lastUrl = uri.toString();

            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e1) {
                if (badLaunchStringResource != 0) {
                    Toast.makeText(getApplicationContext(), badLaunchStringResource, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {

        }

        /**
         * Ends the loading state: the refresh item's action view is collapsed and cookies from the
         * page are flushed to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshMenuItem != null) {
                    MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Make sure any newly loaded cookies are persisted
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag lets onCreateOptionsMenu restore the indicator if the menu is created later
            // during this load.
            pageLoading = true;

            // Show the loading indicator if available
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * From API 24 this overload receives the request; both overloads funnel into handleUrl, so
         * the link rules live in one place.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Empty URLs are swallowed; the last URL is tracked to handle later about:blank loads.

            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; any lookup, access or
     * invocation failure is ignored, and nothing happens before onCreate has set webView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //invoke WebView methods using reflection
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Does nothing until the menu is built; onCreateOptionsMenu calls it again when pageLoading is
     * still set.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
                MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122693_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
