/*
 * Shows a web page in a WebView screen with a toolbar, a refresh item in the options menu and an
 * ad area. onCreate sets up the WebView and installs two inner clients. The chrome client answers
 * geolocation prompts, sometimes through a runtime permission request whose answer arrives in
 * onRequestPermissionsResult via the stored callback and origin fields. The view client sends each
 * navigation to another app by URL scheme or lets the WebView load it. The loading flag and
 * refreshItem are shared by the page callbacks and the menu, so the refresh item's action view
 * stays expanded while a page loads.
 */
package com.taltatec.infinitelyrics;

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
import java.lang.reflect.Method;

public class Html122692 extends AndromoActivity
{
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * grants geolocation only if every returned entry is granted.
	 */
	private static String[] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not resolved yet, and onCreate fills it from ActivityStyler.
	 */
	int themeId = -1;
	private int lastRequestCode = -1;
	/**
	 * When true, sms links skip their own branch and non-web links are converted with
	 * toExternalUri and opened outside the WebView.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built during a load can still show
	 * the indicator.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling below.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending prompt while a permission request or rationale dialog is open, and is
	 * cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	private final class WebChromeClientImpl extends WebChromeClient
	{
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// When geolocation is off, every origin is denied at once without asking the user.
			if (geolocationEnabled) {
				// Both permissions are already held, so access is granted at once; retain is
				// false, so the WebView does not remember the answer and asks again next time.
				if (ContextCompat.checkSelfPermission(Html122692.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html122692.this,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the asynchronous permission result or the dialog can answer this
					// same prompt later.
					geolocationCallback = callback;
					geolocationOrigin = origin;

					// Asks the system directly unless a rationale is suggested for either
					// permission; in that case a dialog explains first, OK starts the request and
					// Cancel denies.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122692.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html122692.this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html122692.this, locationPermissions,
							1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener =
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Html122692.this,
												locationPermissions, 1);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											geolocationCallback.invoke(geolocationOrigin,
												false, false);
											break;
									}
								}
							};

						// Dismissing the dialog without a button also denies, so the WebView
						// prompt always gets an answer.
						DialogInterface.OnCancelListener cancelListener =
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									geolocationCallback.invoke(geolocationOrigin, false, false);
								}
							};

						new AlertDialog.Builder(Html122692.this).setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	private final class WebViewClientImpl extends WebViewClient
	{
		/**
		 * Last URL loaded or routed; the about:blank branch reloads it or sends it through again,
		 * and it starts empty.
		 */
		String currentUrl = "";

		/**
		 * currentUrl is recorded before the attempt; returns true if the activity starts, while
		 * any exception shows a toast and returns false.
		 */
		private boolean openWithIntent(Uri uri, String scheme)
		{
			currentUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Like openWithIntent but builds a plain intent with the given action; a fallbackResId of
		 * 0 suppresses the toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackResId)
		{
			currentUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				if (fallbackResId != 0) {
					Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself, because it was sent
		 * elsewhere or dropped, and false to let it load. Branch order matters: app links, then
		 * tel, sms, mailto, geo, market and vnd.youtube are all checked before the
		 * externalLinksEnabled branch, so those schemes never reach it.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Html122692.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}

				currentUrl = uri.toString();

				return true;
			} else if("tel".equals(scheme)) {
				// Opens the dialer with ACTION_DIAL rather than placing a call; the launch result
				// is ignored and the WebView never loads the tel URL.
				launchIntentWithFallback(
						Intent.ACTION_DIAL,
						UriIntentFactory.withFlags(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if((!externalLinksEnabled) && ("sms".equals(scheme) || "smsto".equals(scheme))){
				openWithIntent(
						UriIntentFactory.withFlags(uri, 5432),
						scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntentFactory.withFlags(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntentFactory.withFlags(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntentFactory.withFlags(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(
						Intent.ACTION_VIEW,
						UriIntentFactory.withFlags(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if(externalLinksEnabled) {
				String convertedUriString = null;
				Uri convertedUri = null;

				try {
					// Web URLs still load inside the WebView even when external links are enabled.
					if(UriChecks.isWebUrl(uri)) {
						currentUrl = uriString;
						return false;
					}

					convertedUri = UriIntentFactory.toExternalUri(uri);
					convertedUriString = convertedUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), convertedUriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}

					currentUrl = convertedUriString;

					return true;
				} catch (Exception ignored) {
					if (UriChecks.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (convertedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
						currentUrl = convertedUriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					currentUrl = uriString;
					return true;
				}
			} else if("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(currentUrl);
				boolean isLastUrlASpecialUrl =
						(lastUri != null &&
								("andromo".equals(lastUri.getScheme())
										|| "tel".equals(lastUri.getScheme())
										|| "mailto".equals(lastUri.getScheme())
										|| "geo".equals(lastUri.getScheme())
										|| "market".equals(lastUri.getScheme())
										|| "vnd.youtube".equals(lastUri.getScheme())
										|| "sms".equals(lastUri.getScheme())
										|| "smsto".equals(lastUri.getScheme())
								));

				if(isLastUrlASpecialUrl) {
					handleUrlLoading(view, lastUri);
					return true;
				}

				view.loadUrl(currentUrl);
				return true;
			} else {
				currentUrl = uriString;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Clears the loading flag, collapses the refresh indicator and syncs cookies to storage.
		 */
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;

			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url,
				Bitmap favicon)
		{
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer platforms call this overload with a request; older ones use the string overload
		 * below, and both end in handleUrlLoading.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request)
		{
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is blocked and recorded as currentUrl.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, and swallows any
	 * lookup or invocation exception, so callers need no version check.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) { // Ignore.
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html122692_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this,"material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resolved only once, and a value that is already set is kept.
		if (themeId == -1) {
			themeId = ActivityStyler.getThemeId(this);
		}
		setToolbarTitle(R.string.Html122692_activity_title);
		// The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
		// call getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeClientImpl());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, allows mixed content in compatibility mode and accepts
		// third-party cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives five settings; on-screen zoom buttons stay hidden even when zoom is
		// on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to a viewing app with its URL and MIME type; if no app matches,
		// IntentHelper.openUrl is tried instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String strUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			strUrl = intent.getStringExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE");
		}

		if (strUrl != null && !strUrl.equals("")) {
			String url = "file:///android_asset/Html122692" + strUrl;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html122692_webview_content));
			}
		}

		LinearLayout contentAdLayout = findViewById(
			R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdOptions.AdPosition.NONE);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page began loading before the menu existed, the indicator is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(
		R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdOptions.AdPosition.NONE);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key steps through WebView history first, and the activity handles it only when
		// there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Returns true even when there is no WebView to reload.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and stops cookie sync in the background; onResume undoes both.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Answers only a pending prompt under request code 1, and any other result goes to super.
		// An empty result array counts as denied. The fields are cleared so a later result cannot
		// answer the same prompt again.
		if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
			boolean fullPermissionGranted = true;

			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						fullPermissionGranted = false;
						break;
					}
				}
			} else {
				fullPermissionGranted = false;
			}

			geolocationCallback.invoke(geolocationOrigin, fullPermissionGranted, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes WebView state into the bundle that onCreate restores when no navigation extra is
		// given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}

	@Override
	protected void setContentView()
	{
		// This layout must contain webView1 and contentAdLayout, which onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}
}
