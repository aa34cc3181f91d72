/*
 * Shows web content in a WebView, opening a bundled asset page named by a launch extra, a restored
 * history or a default page from a string resource. onCreate sets up the WebView and attaches a
 * chrome client that handles geolocation prompts and storage quota, and a view client that decides
 * which links leave the app for other apps. The view client and the menu share the loading flag
 * and refreshItem, so a spinner shows while a page loads. When a geolocation prompt needs runtime
 * permission, its callback and origin wait in fields until the permission result or a dialog
 * button answers it.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.Manifest;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html98888 extends MivorioActivity {

    /**
     * Requested together under GEO_PERMISSION_LOCATION, and onRequestPermissionsResult allows
     * location only when every entry in the result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int GEO_PERMISSION_LOCATION = 1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Stays null until onCreateOptionsMenu runs, so each user checks it before touching the action
     * view.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 means the index has not been looked up yet; onCreate fills it in once.
     */
    int screenIndex = -1;
    private int pendingAction = -1;
    /**
     * When true, handleUrl sends sms links and any unmatched non-http scheme through
     * UriBuilder.convert instead of loading them in the WebView.
     */
    private boolean fallbackEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, and read by onCreateOptionsMenu so a
     * menu built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with pendingGeoOrigin when a prompt has to wait for a permission request, so a
     * later answer can reach the right site.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores a missing
     * method or a failed call; it does nothing while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's view for the refresh_indicator layout, and onPageFinished removes
     * it by setting a null action view. Before the menu exists this does nothing, and
     * onCreateOptionsMenu catches up from the loading flag.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html98888_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the key "material" to the shared checker.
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
        // The value -1 marks the screen index as unresolved, so it is looked up only once.
        if (screenIndex == -1) {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }
        setToolbarTitle(R.string.Html98888_activity_title);

        // Must come before any CookieSyncManager.getInstance() call in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, an HTTPS page may load some HTTP content, and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works while the on-screen buttons stay hidden, and
        // pages open zoomed out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app as ACTION_VIEW with the URL and MIME type; if no activity
        // takes that intent, the bare URL goes to IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String initialDestination = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Null when the extra is absent; the check below treats null like an empty string.
            initialDestination = launchIntent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.NAVIGATION_PAGE");
        }
        if (initialDestination == null || initialDestination.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html98888_webview_content));
            }
        } else {
            String filePath = "file:///android_asset/Html98888" + initialDestination;
            webView.loadUrl(filePath);
        }

        // The same ad slot is filled again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can toggle the spinner; if a page started loading before the menu
        // existed, the spinner starts here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history, and only when there is none does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // The spinner comes from onPageStarted once the reload begins, not from this
                    // handler.
                    webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie sync; onResume undoes both in the
        // same way.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a pending prompt for this request code. An empty grantResults counts as a
        // denial, and one denied entry turns allow to false: granting fine but not coarse gives
        // false.
        if (requestCode == GEO_PERMISSION_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            // The third argument false means the WebView does not remember this decision for the
            // origin.
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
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
        // Pairs with restoreState in onCreate, which is used only when no navigation extra is
        // present.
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

    private final class ChromeWebClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Answers at once when the feature is off or both permissions are already held;
            // otherwise it waits for the user.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html98888.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html98888.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so onRequestPermissionsResult or the dialog buttons can answer the
                    // site later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html98888.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html98888.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        // Show an explanation to the user asynchronously; after the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);
                        // OK goes on to the system permission request, and Cancel denies the site
                        // straight away without a request.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html98888.this,
                                                LOCATION_PERMISSIONS,
                                                GEO_PERMISSION_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html98888.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
                        // Dismissing the dialog with back or an outside tap also denies the site.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        // No explanation needed, we can request the permission straight away.
                        ActivityCompat.requestPermissions(Html98888.this, LOCATION_PERMISSIONS, GEO_PERMISSION_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * The last destination seen, which the about:blank branch replays; it starts empty.
         */
        String lastUrl = "";

        /**
         * Returns true when the app has dealt with the link itself, so the WebView must not load
         * it, and false to let the WebView load it.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // The order matters. Mivorio URIs come first, then fixed schemes, then the fallback
            // converter. Because the sms branch applies only when fallback is off, sms links reach
            // convertUri when fallback is on.
            if (UriUtils.isInternalLink(uri)) {
                // A failed internal link only shows a toast; the link is still treated as handled.
                if (!IntentUtils.handleInternalLink(Html98888.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String telUrl = UriUtils.normalize(uri);
                uri = UriBuilder.build(telUrl, 5432);
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!fallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilder.build(uri, 5432);
                openIntentUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilder.build(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.build(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (fallbackEnabled) {
                Uri convertedUri = null;
                String convertedUrl = null;
                try {
                    // Even with the fallback on, http links stay inside the WebView.
                    if (UriUtils.isHttpUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    convertedUri = UriBuilder.convert(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isHttpUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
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
                // Handle the last URL again if it used a special scheme, otherwise reload it
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        // Replays a special-scheme link: if lastUrl was "tel:123", a jump to
                        // about:blank opens the dialer again instead of showing a blank page.
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL, such as http with the fallback off, loads in the WebView and becomes
            // lastUrl.
            lastUrl = url;
            return false;
        }

        /**
         * Records lastUrl before trying, so an about:blank replay can retry even after a failure.
         * It returns false on any exception, and an errorResource of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

        }

        /**
         * Works like launchIntent, but IntentUtils.createSmsIntent builds the intent from the
         * scheme, and a failure always shows the generic toast.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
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

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner and flushes cookies to storage once the page is done.
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set first so that a menu created during this load still shows the
            // spinner.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The API 24+ overload receives a Uri directly and shares handleUrl with the string
         * overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed, so nothing loads, and it is still recorded as
            // lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

}
