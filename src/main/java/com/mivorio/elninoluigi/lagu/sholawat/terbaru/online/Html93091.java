/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, restores a
 * saved WebView state, or loads a default page taken from a string resource. A WebViewClient
 * subclass routes each navigation: internal links and the tel, sms, smsto, mailto, geo, market and
 * vnd.youtube schemes go to other activities, while ordinary loads stay in the view. That subclass
 * also keeps the last URL it routed, so an about:blank navigation can re-open or reload it. A
 * WebChromeClient subclass answers geolocation prompts, parking the callback and origin in fields
 * until the permission dialog or onRequestPermissionsResult settles them. The refresh menu item
 * shows a loading indicator between page start and finish, and the pause/resume hooks pause the
 * view and cookie syncing.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html93091 extends MivorioActivity {
	WebView webView;
	int screenIndex = -1;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	protected boolean isToolbarEnabled() {
        return true;
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * With geolocationEnabled false, every geolocation prompt is refused at once and onCreate
     * never turns geolocation on in the settings; zoomEnabled drives the four zoom and viewport
     * settings in onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * These two fields carry a pending geolocation prompt across the asynchronous permission
     * request; they are set together just before asking and cleared together in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    
    /**
     * Both location permissions are requested together under request code 1, the same code
     * onRequestPermissionsResult checks before answering a pending prompt.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    
    private final class GeolocationChromeClient extends WebChromeClient {

    	@Override
            public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
               // The prompt is granted at once only when both fine and coarse location are already
               // held; if either is missing, the callback is stored and answered later.
               if (geolocationEnabled) {
                   // Check!
                   int fineLocationStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Html93091.this, Manifest.permission.ACCESS_FINE_LOCATION);
                   int coarseLocationStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Html93091.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                   if ((fineLocationStatus != PackageManager.PERMISSION_GRANTED) || (coarseLocationStatus != PackageManager.PERMISSION_GRANTED)) {
                   	// Request!
                   	geolocationCallback = callback;
                   	geolocationOrigin = origin;
                   	// When neither permission needs a rationale, the system dialog is shown
                   	// directly; otherwise an explanation dialog comes first and the system request
                   	// only follows its OK button.
                   	if (!ActivityCompat.shouldShowRequestPermissionRationale(Html93091.this, Manifest.permission.ACCESS_FINE_LOCATION)
                   			&& !ActivityCompat.shouldShowRequestPermissionRationale(Html93091.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                   		ActivityCompat.requestPermissions(Html93091.this, locationPermissions, 1);
                   	} else {
                   		// Display Rationale!
                   		String theMessage = getString(R.string.location_permission_request);
                   		DialogInterface.OnClickListener theListener = new DialogInterface.OnClickListener() {
                   			
                   			@Override
                   			public void onClick(DialogInterface dialog, int which) {
                   				// OK goes on to the real permission request, whose result arrives
                   				// in onRequestPermissionsResult; Cancel refuses the page at once
                   				// through the stored callback.
                   				switch (which) {
                   				case DialogInterface.BUTTON_POSITIVE:
                   					// Continue!
                   					ActivityCompat.requestPermissions(Html93091.this, locationPermissions, 1);
                   					break;
                   				case DialogInterface.BUTTON_NEGATIVE:
                   					// Don't Allow!
                   					geolocationCallback.invoke(geolocationOrigin, false, false);
                   					break;
                   				}
                   			}
                   		}; 
                   		// Dismissing the rationale dialog without a button, for example with the
                   		// back key, is treated the same as pressing Cancel.
                   		DialogInterface.OnCancelListener theCancelListener = new DialogInterface.OnCancelListener() {
                   	            
                   	            @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Don't Allow!
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                   	            }};
                   	            
                   		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html93091.this);
                   		builder.setMessage(theMessage).setPositiveButton(android.R.string.ok, theListener).setNegativeButton(android.R.string.cancel, theListener).setOnCancelListener(theCancelListener).create().show();
                   	}
                   	// The method returns without answering, because the answer is given later by
                   	// the dialog or the permission result.
                   	return;
                   }
                   // Allow!
                   callback.invoke(origin, true, false);
               } else {
                   // Don't Allow!
                   callback.invoke(origin, false, false);
               }
           }
           @Override
           public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
               long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
           	    // The new quota is twice the estimated size; for example, an estimate of 5 MB
           	    // yields a 10 MB quota, whatever is already in use.
           	    quotaUpdater.updateQuota(estimatedSize * 2);
               }
    }
    
    /**
     * While false, sms and smsto links go to launchUriIntent and the branch that sends non-HTTP
     * links outside is skipped, so unknown schemes fall through and load in the WebView.
     */
    private boolean externalUrlHandling = false;

    private final class UrlLoadingClient extends WebViewClient {
	    /**
	     * lastUrl is rewritten by every routing path and read only when about:blank arrives, to
	     * decide whether to re-dispatch that URL or reload it in the view.
	     */
	    String lastUrl = "";
	    
        /**
         * The URI is recorded before the attempt, so about:blank can still find it when no app
         * handles it. Any exception becomes a toast when the id is non-zero, and the result is
         * true only if an activity started.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        /**
         * Unlike startIntentWithFallback, the intent comes from IntentUtils.createSmsIntent with
         * the original scheme passed along, and any failure shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        /**
         * Returns true when the navigation is consumed and the WebView must not load it, false to
         * let the WebView load it. The branches are tried in order, so internal links win over
         * scheme checks, and the scheme checks win over externalUrlHandling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
        	String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links are always consumed, even when IntentUtils cannot handle them; then
            // only a toast with the link's display string appears.
            if (UriUtils.isInternalLink(uri)) {
        	    if (!IntentUtils.handleInternalLink(Html93091.this, uri)) {
        		    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        	    }
        	    lastUrl = uri.toString();
        	    return true;
            }

        	// The tel URI is normalized first and sent with the dial action, which opens a dialer
        	// with the number rather than placing the call.
        	if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.normalize(uri), 5432),  R.string.dialer_not_available);
                return true;
            } else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))){
                launchUriIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
            	startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
        	} else if (externalUrlHandling) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isHttpUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriBuilder.convert(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }  catch (Exception e) {
                    if (UriUtils.isHttpUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
        	} else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
        	} else if ("about:blank".equalsIgnoreCase(url)) {
        	    boolean restore = false;
        	    Uri lastUri = Uri.parse(lastUrl);
        	    if (lastUri != null) {
        	        scheme = lastUri.getScheme();
        	    	restore = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
        	    }
        	    if (restore) {
        	        handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
        	    return true;
        	} else {
                // Any other URL is remembered and left to the WebView to load.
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
         * On API 24 and above, the request-based overload is called, and it shares handleUrl with
         * the string overload below.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if ((stringUrl != null) && (!stringUrl.equals(""))) {
                return handleUrl(view, Uri.parse(stringUrl));
            } else {
                lastUrl = stringUrl;
                return true;
            }
        }
        
    	@Override
        public void onReceivedError(WebView view,
        		int errorCode, String description, String failingUrl) {
        }
    	
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// pageLoading lets onCreateOptionsMenu show the indicator when the menu is built while
        	// a page is still loading.
        	pageLoading = true;
            showLoadingIndicator();       	
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
            pageLoading = false;
        	// refreshItem stays null until the options menu has been inflated, so an early page
        	// finish only clears the flag and syncs cookies.
        	if (refreshItem != null) {
            	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        	}
        	//The sync should be done whenever a page is finished loading
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Looks up a public no-argument WebView method by name at run time. A missing method is
     * skipped quietly, and exceptions thrown inside the method are swallowed; nothing happens
     * while webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Doesn't matter ;-)
            } catch (IllegalAccessException e) {
                // Doesn't matter ;-)
            } catch (InvocationTargetException e) {
                // Doesn't matter ;-)
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen index is looked up only while screenIndex still holds its -1 default.
        if (screenIndex == -1) screenIndex = ActivityStyleUtils.getScreenIndex(this);
        
		setToolbarTitle(R.string.Html93091_activity_title);

	    // The CookieSyncManager instance has to exist before onPageFinished, onPause and onResume
	    // call getInstance on it.
	    CookieSyncManager.createInstance(this);
	    webView = (WebView)findViewById(R.id.webView1);
	    webView.setWebChromeClient(new GeolocationChromeClient());

	    if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
	    }
	    
	    webView.setWebViewClient(new UrlLoadingClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package p stores web databases under
        // /data/data/p/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }

	    // All four zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons
	    // stay hidden even when zooming is allowed.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
	    
		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL goes to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent webIntent = new Intent(Intent.ACTION_VIEW);
		        webIntent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(webIntent);
		        } catch (ActivityNotFoundException e) {
	                IntentUtils.openUrl(webView.getContext(), url);
		        }
		    }
		});

		String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.NAVIGATION_PAGE");
        }
	    // Because the extra is checked first, re-creating the screen from the same intent reloads
	    // that page and discards the saved history.
	    if ((navigationPage!=null) && (!navigationPage.equals(""))) {
	    	String url = "file:///android_asset/Html93091" + navigationPage;
	    	webView.loadUrl(url);
	    } else
	    if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
	    } else {
	    	// Default web page. Use getString to provide page and navigate to it.
	        webView.loadUrl(getString(R.string.Html93091_webview_content));
	    }
	    
		// Pull in content layout ad container and initialize ad content bar with it
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
		
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // The saved state is read back in onCreate, but only when the intent carries no
	        // navigation page.
	        webView.saveState(outState);
    }
    
    private boolean pageLoading = false;
    
    /**
     * The refresh item's icon is swapped for the indicator layout, and onPageFinished clears it
     * again.
     */
    protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
		}
    }
    
    MenuItem refreshItem;
    
	@Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, theMenu);
    	
    	// The item is kept so the page callbacks can switch its indicator, and a load already in
    	// progress is shown at once.
    	refreshItem = theMenu.findItem(R.id.refresh);
    	
    	if (pageLoading) {
    		showLoadingIndicator();
    	}
    	
    	return super.onCreateOptionsMenu(theMenu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem theMenuItem) {
    	
    	switch (theMenuItem.getItemId()) {
    	// Refresh is consumed even when webView is null; then nothing reloads.
    	case R.id.refresh:
    		if (webView!=null) {
    			webView.reload();
    		}
    		return true;
    	}

		return super.onOptionsItemSelected(theMenuItem);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key first walks back through the WebView's history, and only leaves the screen
		// once there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		    return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	protected void onPause() { 
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops until onResume starts
        // it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    } 
	
	protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        //The sync should be done whenever the activity is resumed     
        CookieSyncManager.getInstance().startSync();
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type and title returned here are the values this screen reports to analytics.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html93091_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
   	    // Results for another request code, or results that arrive with no pending prompt, go to
   	    // the superclass.
   	    if ((requestCode != 1) || (geolocationCallback == null) || (geolocationOrigin == null)) {
   		    super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
   	    } else {
   		    // An empty result means the request was cancelled
   		    boolean permitAccess = grantResults.length > 0;
   		    for (int result : grantResults) {
   			    if (result != PackageManager.PERMISSION_GRANTED) {
   			    	permitAccess = false;
   			    	break;
   			    }
   		    }
   		    geolocationCallback.invoke(geolocationOrigin, permitAccess, false);
   		    // Clearing both fields stops a later result with code 1 from answering the same prompt
   		    // twice.
   		    geolocationCallback = null;
   		    geolocationOrigin = null;
   	    }
	}
	
   	/**
   	 * One static checker is shared by every instance of this screen.
   	 */
   	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }
}
