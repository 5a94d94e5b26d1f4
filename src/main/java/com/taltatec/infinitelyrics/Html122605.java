/*
 * Displays a WebView screen that loads a bundled HTML page or a configured content URL, and routes
 * tapped links either to other apps through intents or back into the WebView. LinkWebViewClient
 * picks a route from each URL's scheme and records the last URL in lastUrl, so that an about:blank
 * navigation can replay it. ChromeClient turns geolocation prompts into Android runtime permission
 * requests. The pageLoading flag and refreshMenuItem link page-load callbacks to the toolbar
 * refresh action view. geoCallback and geoOrigin carry a pending geolocation request from the
 * prompt to onRequestPermissionsResult, which matches it by request code 1.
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

public class Html122605 extends AndromoActivity {
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in from ActivityStyler the
     * first time.
     */
    int themeId = -1;
    MenuItem refreshMenuItem;
    private int pendingState = -1;
    /**
     * While false, sms/smsto links go through launchUriIntent and the native-opener branch of
     * handleUrl is never entered, so other web links load in the WebView.
     */
    private boolean useNativeOpener = false;
    private boolean pageLoading = false;
    /**
     * While false, ChromeClient denies every geolocation prompt and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related WebView settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt that is waiting on a runtime permission answer; it is set in
     * ChromeClient and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[] { 
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Decides for each navigation whether this activity handles it (returns true) or lets the
     * WebView load it (returns false), and records the URL it acted on in lastUrl.
     */
    private final class LinkWebViewClient extends WebViewClient {
		/**
		 * Starts empty; most branches of handleUrl update it so that about:blank can reopen the
		 * previous target.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the spinner is shown so that a menu created later in
			// onCreateOptionsMenu can restore the loading state.
			pageLoading = true;
			updateRefreshIcon();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// The menu may not be inflated yet when the first page finishes.
			if (refreshMenuItem != null) {
            	MenuItemCompat.collapseActionView(refreshMenuItem);
            }
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		/**
		 * Records the URI before trying to launch it, so about:blank can replay it even when the
		 * launch fails. Any exception from startActivity shows the fallback toast, unless
		 * fallbackId is 0. handleUrl ignores the boolean result and reports the link as handled
		 * either way.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackId != 0) {
					Toast.makeText(getApplicationContext(), fallbackId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Works like startIntentWithFallback, but IntentHelper.createIntent builds the intent from
		 * the URI and scheme, and the failure toast is fixed.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {	
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Path used on API 24 and later; the String overload below covers older platforms, and
		 * both end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true makes the WebView ignore a null or empty URL.
			if (url == null || url.equals("")) {
				// Nothing to load for a null or empty URL.
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		
		/**
		 * Checks run in a fixed order: app links first, then the fixed schemes, then the
		 * native-opener branch, and finally the WebView fallback.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links take priority over every scheme check; a failed open only shows a toast,
			// and the link still counts as handled.
			if (UriChecks.isAppLink(uri)) {
			    if (!IntentHelper.openAppLink(Html122605.this, uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

			    lastUrl = uri.toString();
			    return true;
			}

			if("tel".equals(scheme)) {
			    // tel links are rewritten by UriChecks.toDialUri and sent with ACTION_DIAL, which
			    // opens the dialer screen instead of placing the call.
			    startIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.withFlags(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
			    return true;
			} 
			else if (!useNativeOpener && ("sms".equals(scheme) || "smsto".equals(scheme))) {
			    launchUriIntent(UriIntentFactory.withFlags(uri, 5432), scheme);
			    return true;
			}
			else if ("mailto".equals(scheme)) {
			    startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
			    return true;
			} 
			else if ("geo".equals(scheme)) {
			    startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
			    return true;
			}
			else if ("market".equals(scheme)) {
			    startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
			    return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
			    startIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
			    return true;
			} 
			else if (useNativeOpener) {
			    String finalUrl = null;
			    Uri finalUri = null;

			    try {
			        if (!UriChecks.isWebUrl(uri)) {
				    finalUri = UriIntentFactory.toExternalUri(uri);
				    finalUrl = finalUri.toString();
				    try {
					IntentHelper.openUrl(view.getContext(), finalUrl);
				    } catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
				    }

				    lastUrl = finalUrl;
				    return true;
			        }
			        else {
				    lastUrl = url;
				    return false;
			       }
			    } catch (Exception e) {
			        if (UriChecks.isWebUrl(uri)) {
				    Toast.makeText(getApplicationContext(),
				    getString((R.string.failed_to_open_url), UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))),
					Toast.LENGTH_SHORT).show();
				    lastUrl = url;
		                }
				else {
			 	    if (finalUri != null) {
					Toast.makeText(getApplicationContext(),
					    getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(finalUri)),
					    Toast.LENGTH_SHORT).show();
					lastUrl = finalUrl;
				    }
			            else {
					Toast.makeText(getApplicationContext(),
					    getString((R.string.failed_to_open_url), UriChecks.getDisplayUrl(uri)),
					Toast.LENGTH_SHORT).show();
					lastUrl = url;
			            }
			        }
			    return true;
			  }
			}
			else {
				// The internal asset URL is passed to the WebView without changing lastUrl.
				if("file:///android_asset/webkit/".equals(url)) {
					// Leave the internal webkit asset URL to the WebView.
					return false;
				}
				// On about:blank, return to the last URL.
				if ("about:blank".equalsIgnoreCase(url)) {
					// If lastUrl used one of the schemes listed here, handleUrl runs again on it
					// to relaunch the external app; otherwise the WebView reloads it. For example,
					// after a mailto link, lastUrl holds the mailto URI, so a following
					// about:blank navigation reopens the mail app.
					boolean isHandledScheme = false;
					Uri lastUrlUri = Uri.parse(lastUrl);
					if (lastUrlUri != null) {
						String lastUrlScheme = lastUrlUri.getScheme();
						if ("andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
								|| "geo".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)) {
							isHandledScheme = true;
						}
					}

					if (isHandledScheme) {
						handleUrl(view, lastUrlUri);
					}
					else {							
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// Let the WebView load everything else.
				lastUrl = url;
				return false;
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Load errors produce no extra UI from this activity.
		 */
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
        }
	}
	
	/**
	 * Connects WebView geolocation prompts and database quota requests to the activity.
	 */
	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denies the prompt and asks the WebView not to retain the decision (second false).
			if (geolocationEnabled == false) {
				callback.invoke(origin, false, false);
			}
			else {				
				// Both location permissions must already be granted; access is then allowed for
				// this prompt only and not retained.
				if (ContextCompat.checkSelfPermission(Html122605.this,
			            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
		        ContextCompat.checkSelfPermission(Html122605.this,
		            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {					
					// The origin is stored too, because the dialog buttons and the permission
					// result answer this prompt later.
					geoCallback = callback; // Remember callback for permission response.
					geoOrigin = origin;
					// When Android recommends a rationale, a dialog is shown first: OK requests
					// the permissions, while Cancel or dismissing the dialog denies the prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122605.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122605.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        	String explanationMessage = getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Html122605.this,
                                                        locationPermissions,
                                                            1);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;
                                        }
                                    }
                                };

                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                };

                                new AlertDialog.Builder(Html122605.this)
                                        .setMessage(explanationMessage)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
                        } else {
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Html122605.this,
                                        locationPermissions,
                                        1);
                        }
				}
			}
		}
		
		/**
		 * Ignores currentQuota and the total usage; for example, an estimatedSize of 5 MB becomes
		 * a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, 
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grant double the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is silently ignored, and nothing happens while webView is
	 * null.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			java.lang.reflect.Method m;
			try {
				m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows loading progress; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshIcon() {
		if (refreshMenuItem != null) {			
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	} 

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122605_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Both clients are attached before any URL loads, so the first navigation already goes through
	 * handleUrl and ChromeClient.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = ActivityStyler.getThemeId(this);
		}

		setToolbarTitle(R.string.Html122605_activity_title);

		// Must be created before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new LinkWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
		// Stores the web database under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed content in compatibility mode.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that can view the MIME type; if none exists, the URL is
		// passed to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
		                                long contentLength) {
		        	Intent intent = new Intent(Intent.ACTION_VIEW);
		        	intent.setDataAndType(Uri.parse(url), mimetype);
		        	try {
		        		startActivity(intent);
		        	} catch (ActivityNotFoundException e) {
		        		IntentHelper.openUrl(webView.getContext(), url);
		        	}
		    }
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.taltatec.infinitelyrics.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html122605" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			url = getString(R.string.Html122605_webview_content);
			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Pauses the WebView and stops cookie syncing while the screen is hidden; onResume reverses
	 * both steps.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE);
		}

	@Override
		public void onBackPressed() {
			super.onBackPressed();
		}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a page has started loading, so the loading spinner is
        // restored here.
        refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {			
        		updateRefreshIcon();
		}
        
		return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first steps through the WebView history, and only leaves the screen when there is
    	// no page to go back to.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when the intent names no page.
		webView.saveState(outState);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result for request code 1 with a pending prompt is handled here; everything else
		// goes to the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean permissionGranted = false;
			// Access is granted only if the results are non-empty and every entry is granted; an
			// empty result (an interrupted request) counts as denied.
			if (grantResults.length > 0) {
		    	permissionGranted = true;
		    	for(int permission : grantResults) {
		    		if (permission != PackageManager.PERMISSION_GRANTED) {
		    			permissionGranted = false;
		    			break;
		    		}
		    	}
		    }
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			// Clearing the pending prompt makes sure a later result cannot answer it a second
			// time.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			// Pass through to other listeners
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
