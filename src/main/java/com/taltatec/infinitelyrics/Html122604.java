/*
 * Shows web content in a WebView, loading one of three things: a bundled asset page named by an
 * intent extra, a default address from a string resource, or WebView history restored from saved
 * state. onCreate sets JavaScript, storage, zoom, download and cookie handling, and then attaches
 * two inner clients. PageUrlClient.handleUrl decides for each navigation whether the WebView loads
 * the URL or an outside app opens it, and records the result in lastUrl so that a later
 * about:blank can replay it. GeolocationChromeClient turns page location prompts into runtime
 * permission requests, holding the page's callback in pendingCallback and pendingOrigin until
 * onRequestPermissionsResult answers with request code 1. The two clients share pageLoading and
 * refreshItem: onPageStarted sets the loading state and onPageFinished clears it.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html122604 extends AndromoActivity {

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * Starts false, which sends sms and smsto links to the in-app sms branch of handleUrl and
     * leaves other non-special links on the default branch. When true, sms links skip that branch,
     * and every link not matched earlier goes through the external-handler branch.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because a
     * load can begin before the menu and its refresh item exist.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting off, and the chrome client
     * denies every origin without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds five zoom and viewport settings in onCreate, so one value switches pinch zoom,
     * overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, both directly and from the rationale dialog's OK
     * button.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Together with pendingOrigin, holds the page's unanswered location prompt across the
     * asynchronous permission request. Only one prompt is kept at a time, and a new prompt
     * overwrites it.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                // getMethod finds only a public method with no parameters. The lifecycle methods
                // reach the view's onPause and onResume through this call.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }

        }
    }

    // Accepts a page path only if none of its segments steps up a folder.
    private static boolean isAssetPagePath(String page) {
        // Decoding first means an encoded step such as "/a/%2E%2E/b" becomes "/a/../b", and its
        // ".." segment is then rejected.
        String decoded = Uri.decode(page);
        // Splits on both slash and backslash. Only an exact ".." segment fails, so names such as
        // "..." or "a..b" pass.
        for(String segment : decoded.split("[/\\\\]")) {
            if("..".equals(segment)) {
                return false;
            }
        }

        return true;
    }

    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            // The expanded action view serves as the loading indicator; onPageFinished collapses
            // it again.
            MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html122604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means the theme has not been resolved yet, so it is resolved only once per instance.
        if(this.themeId == -1) {
            this.themeId = ActivityStyler.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Html122604_activity_title);
        // The singleton must be created here, before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        // The inflated layout must contain webView1; every later step in this method dereferences
        // the result.
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new GeolocationChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageUrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and above, where these
        // setters exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoom is on, so pinch zoom works without
        // them.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download goes to whatever app handles the URL with its MIME type. If none is
                // found, the URL is opened on its own without the type.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Html122604.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html122604.this.webView.getContext(), url);
                }

            }
        });
        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as for the empty string.
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("") && isAssetPagePath(page)) {
            String assetUrl = "file:///android_asset/Html122604" + page;
            this.webView.loadUrl(assetUrl);
        } else if(savedInstanceState == null) {
            // With no valid extra and no saved state, the default address from resources is
            // loaded. Otherwise the branch below restores the history that onSaveInstanceState
            // wrote.
            this.webView.loadUrl(this.getString(R.string.Html122604_webview_content));
        } else {
            this.webView.restoreState(savedInstanceState);
        }

        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu was built, the indicator is expanded now to
        // catch up.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back steps through WebView history before leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page, and every other item
        // goes to the base class.
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(this.webView != null) {
                this.webView.reload();
            }

            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches this class's own permission requests, and both pending fields must be
        // set; any other result goes to the base class.
        if(requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
            boolean granted = false;
            // An empty result array means the request was interrupted, so access stays denied. It
            // is granted only when every entry is PERMISSION_GRANTED.
            if(grantResults.length > 0) {
                granted = true;

                for(int grantResult : grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The final false means the answer is not remembered, so the page is asked again next
            // time. Clearing the fields afterwards stops a second result from answering the same
            // prompt twice.
            this.pendingCallback.invoke(this.pendingOrigin, granted, false);
            this.pendingCallback = null;
            this.pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back-forward history into the bundle that onCreate later passes to
        // restoreState.
        this.webView.saveState(outState);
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
        this.setContentView(R.layout.webview_main);
    }

    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current and total quota; for
            // example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if(Html122604.this.geolocationEnabled) {
                // Access is allowed at once only if both fine and coarse location are already
                // granted.
                if(ContextCompat.checkSelfPermission(Html122604.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122604.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the page is answered at once.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so that onRequestPermissionsResult, or the dialog
                    // below, can answer this page later.
                    Html122604.this.pendingCallback = callback;
                    Html122604.this.pendingOrigin = origin;
                    // When no rationale is needed for either permission, the system prompt is
                    // shown directly. Otherwise an explanation dialog comes first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html122604.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122604.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122604.this, Html122604.locationPermissions, 1);
                    } else {
                        String message = Html122604.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                // The negative button denies the page.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html122604.this.pendingCallback.invoke(Html122604.this.pendingOrigin, false, false);
                                    break;
                                // The positive button goes on to the system permission prompt.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122604.this, Html122604.locationPermissions, 1);
                                }

                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a tap outside it also denies
                                // the page.
                                Html122604.this.pendingCallback.invoke(Html122604.this.pendingOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html122604.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is turned off for this screen, so every origin is refused.
                callback.invoke(origin, false, false);
            }

        }
    }

    private final class PageUrlClient extends WebViewClient {
        /**
         * The last URL that was loaded or handed off, starting as "". handleUrl uses it to decide
         * what to do when the page navigates to about:blank.
         */
        String lastUrl;

        private PageUrlClient() {
            this.lastUrl = "";
        }

        private boolean startExternalActivity(Uri uri, String scheme) {
            // Recorded before the attempt, so a later about:blank can retry the URL even if this
            // launch fails.
            this.lastUrl = uri.toString();

            try {
                // Any exception from building or starting the intent ends in a toast and false;
                // callers inside handleUrl ignore that value.
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html122604.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html122604.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // The order of checks decides which handler runs: app links, tel, sms, mailto, geo,
            // market and vnd.youtube come first, then the external-handler mode, then the default.
            // A return of true cancels the WebView's own load, and false lets it load the URL.
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriChecks.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html122604.this, uri)) {
                    Toast.makeText(Html122604.this.getApplicationContext(), Html122604.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when the app link failed to open, and the WebView never loads it.
                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // The tel URI is converted by toDialUri and sent with ACTION_DIAL, which opens the
                // dialer with the number but does not place the call.
                this.startIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.withFlags(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html122604.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startExternalActivity(UriIntentFactory.withFlags(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(Html122604.this.useExternalHandler) {
                String externalUrl = null;
                Uri externalUri = null;

                try {
                    // Web URLs stay inside the WebView even in external-handler mode.
                    if(UriChecks.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    } else {
                        // Non-web URLs are converted and opened outside the app. A missing handler
                        // only shows a toast, and the load is still cancelled.
                        externalUri = UriIntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html122604.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // After any other failure, the message names the web URL, the converted URI if
                    // conversion succeeded, or else the original URI. The load is cancelled in
                    // every case.
                    if(UriChecks.isWebUrl(uri)) {
                        Toast.makeText(Html122604.this.getApplicationContext(), Html122604.this.getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }

                    if(externalUri != null) {
                        Toast.makeText(Html122604.this.getApplicationContext(), Html122604.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Html122604.this.getApplicationContext(), Html122604.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }

                    return true;
                }
            } else {
                // This exact internal address is always left for the WebView to load.
                if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // A blank page replaces a hand-off to another app. For example, after a mailto
                // link lastUrl is "mailto:...", so handleUrl runs again with it and reopens the
                // mail app. Any other last URL is reloaded in the WebView.
                if("about:blank".equalsIgnoreCase(url)) {
                    Uri previousUri = Uri.parse(this.lastUrl);
                    boolean isHandledScheme = false;
                    if(previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        isHandledScheme = "andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                    }

                    if(isHandledScheme) {
                        this.handleUrl(view, previousUri);
                        return true;
                    } else {
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                } else {
                    // An ordinary URL is remembered and then loaded by the WebView itself.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
            // Recorded before the launch, the same as in startExternalActivity. A message id of 0
            // suppresses the toast, though every call here passes a real string.
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html122604.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(Html122604.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the indicator and flushes cookies to storage once
            // each page finishes.
            Html122604.this.pageLoading = false;
            if(Html122604.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html122604.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // updateRefreshItem does nothing until the menu has been created, so
            // onCreateOptionsMenu checks pageLoading to catch up.
            Html122604.this.pageLoading = true;
            Html122604.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This API 24+ overload already supplies a parsed Uri, so it goes straight to
            // handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            // A null or empty URL is not parsed. It is stored as lastUrl and the load is
            // cancelled.
            if(url != null && !url.equals("")) {
                Uri parsed = Uri.parse(url);
                handled = this.handleUrl(view, parsed);
            } else {
                this.lastUrl = url;
                handled = true;
            }

            return handled;
        }
    }
}
