/*
 * Shows a web page in a WebView. The page is a bundled asset named by the launching intent, the
 * saved view state, or a default URL from a string resource, in that order. onCreate configures
 * the view and attaches two clients: one answers database-quota and location prompts, the other
 * routes each navigation, sending internal links and phone, SMS, mail, map, store and video
 * schemes to other apps through intents. Ordinary pages stay in the view unless external-link
 * handling is on. The page callbacks share the loading flag and refresh menu item with the
 * activity, and a pending location prompt is parked in fields until the permission result arrives.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.annotation.TargetApi;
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

public class Html92005 extends MivorioActivity {
	WebView webView;
	/**
	 * A value of -1 means not yet looked up; onCreate fills it only while it still holds -1.
	 */
	int screenIndex = -1;
	private int pendingRequest = -1;
	MenuItem refreshItem;
	/**
	 * When true, the SMS branch in handleUrl is skipped, and non-HTTP links that match no
	 * dedicated scheme are converted and opened outside the view.
	 */
	private boolean handleExternalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built after a load began still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * PermissionChromeClient. While it is false, every site request for location is answered with
	 * a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	private static final String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * The pending WebView location prompt is held here between requestPermissions and
	 * onRequestPermissionsResult, which answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so callers pass only a
     * method name. A null view, a missing or inaccessible method, or an exception thrown inside
     * the call all end silently with nothing done.
     */
    private void invokeWebView(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

	/**
	 * @brief Initiates the animating refresh indicator
	 */
	final protected void startRefreshIndicator() {
		// refreshItem stays null until onCreateOptionsMenu runs. A load that starts earlier is
		// caught up there through the loading flag.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
		}
	}

	/* (non-Javadoc)
	 * @see MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html92005_activity_title);
	}
	
	/* (non-Javadoc)
	 * @see MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	/* (non-Javadoc)
	 * @see MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/* (non-Javadoc)
	 * @see MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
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
		// screenIndex is looked up only if it still has its initial value of -1.
		if (this.screenIndex == -1) {
			this.screenIndex = ActivityStyleUtils.getScreenIndex(this);
		}
		setToolbarTitle(R.string.Html92005_activity_title);
		// The sync manager must exist before CookieSyncManager.getInstance() is called in onPause,
		// onResume and onPageFinished; getInstance throws IllegalStateException otherwise.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);			
		webView.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlLoadingClient());
		// Settings
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package p gives "/data/data/p/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content compatibility and third-party cookies are set only on Lollipop and newer,
		// where these setters exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Download handling
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					Html92005.this.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		// Load
		String targetPage = "";
		final Intent incomingIntent = getIntent();
		if (incomingIntent != null) {
			targetPage = incomingIntent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.NAVIGATION_PAGE");
		}
		if (targetPage != null && !targetPage.equals("")) {
			final String url = "file:///android_asset/Html92005" + targetPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html92005_webview_content));
		}
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page load that began before the menu existed.
		if (this.loading) startRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout once the delayed-load callback fires.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back steps through the WebView's history first. The activity handles the key only when
		// there is no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading fires onPageStarted, which shows the spinner again.
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        invokeWebView("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only the location request code, with a prompt still pending, is handled here; every
		// other result goes to the superclass.
		if (requestCode == LOCATION_PERMISSION_REQUEST && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			// Access is granted only when at least one result exists and every result is granted.
			// An empty array counts as a denial. Fine granted with coarse denied gives false.
			if (grantResults.length > 0) {
				granted = true;
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The final false asks the WebView not to retain the decision, so the page's next
			// request prompts again.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing the fields ensures the same prompt is not answered twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used when no navigation extra is present.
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
		setContentView(R.layout.webview_main);
	}
	
	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
			// Grants twice the page's estimate, so an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be held; if either is missing, the
				// prompt is parked and permission is requested.
				if (ContextCompat.checkSelfPermission(Html92005.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html92005.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// When the system asks for a rationale for either permission, a dialog
					// explains it first. Otherwise the request goes out directly, and the answer
					// comes back through onRequestPermissionsResult.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html92005.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html92005.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining denies the page without asking the system for
										// the permissions.
										geoCallback.invoke(geoOrigin, false, false);
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html92005.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
										return;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener  = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						// OK and Cancel share one listener and are told apart by button id;
						// dismissing the dialog goes through cancelListener.
						new android.support.v7.app.AlertDialog.Builder(Html92005.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html92005.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
					}
				} else {
					// Permissions are already held, so the page is allowed at once, without the
					// decision being retained.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Holds the last URL loaded in the view or handed to another app. The about:blank branch
		 * of handleUrl uses it to return there.
		 */
		String lastUrl = "";
		
		/**
		 * lastUrl is recorded before the attempt, so it changes even when no app can take the
		 * intent. On failure the method returns false and shows errorResource, unless that is 0,
		 * in which case nothing is shown.
		 */
		private boolean launchAction(final String action, final Uri uri, final int errorResource) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception ee) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the SMS intent through IntentUtils and shows a generic no-app message if starting
         * it fails.
         */
        private boolean launchUriIntent(final Uri uri, final String urlScheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createSmsIntent(uri, urlScheme);
                startActivity(intent);
                return true;
            } catch (final Exception ee) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
		
		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in order: internal links, then dedicated schemes, then the external-link
		 * branch, then default handling. SMS is matched only while external handling is off.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
            final String urlScheme = uri.getScheme();
            final String url = uri.toString();
            // An internal link is always consumed, even when opening it fails and a toast reports
            // the failure.
            if (UriUtils.isInternalLink(uri)) {
                if (!IntentUtils.handleInternalLink(Html92005.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(urlScheme)) {
                launchAction(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalLinks && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                launchUriIntent(UriBuilder.build(uri, 5432), urlScheme);
				return true;
            } else if ("mailto".equals(urlScheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(urlScheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(urlScheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalLinks) {
                Uri convertedUri = null;
                try {
					// HTTP links stay in the view even when external handling is on.
					if (UriUtils.isHttpUri(uri)) {
						lastUrl = url;
						return false;
					}
                    // Any other scheme is converted and opened outside. A missing target app
                    // produces a toast but still consumes the link.
                    convertedUri = UriBuilder.convert(uri);
                    final String convertedUrl = convertedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), convertedUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
					return true;
                } catch (final Exception e) {
                    if (UriUtils.isHttpUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUri.toString();
						return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
					return true;
                }
            } else {
                // This asset URL loads in the view without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    final Uri lastUri = Uri.parse(lastUrl);
                    boolean goBack = false;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)) {
                            goBack = true;
                        }
                    }
                    if (goBack) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
					return true;
                } else {
                    // Ordinary pages load in the view and become lastUrl.
                    lastUrl = url;
					return false;
                }
            }
        }
		
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Safety checks
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * On API 24 and newer the request form supplies a Uri directly. Both overloads end in
		 * handleUrl and route the same way.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// The flag is set before the indicator starts, so a menu created later still sees that
			// a load is in progress.
			loading = true;
			startRefreshIndicator();
		}
		
		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}
		
		@Override
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			// Clearing the action view restores the plain refresh icon.
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			// Cookies are flushed to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
}
