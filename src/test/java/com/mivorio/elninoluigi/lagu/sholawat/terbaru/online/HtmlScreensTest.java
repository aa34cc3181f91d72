/*
 * Tests three WebView screens, each opened the way a user opens it: by a tap on its row in
 * MivorioMainActivity's list. openFromStartScreen finds the row by matching the class name in
 * activity_000_screens, captures the intent the tap starts, optionally adds the page extra, and
 * builds the screen from that intent. loadsItsPages checks which asset each screen loads. The link
 * test calls the WebViewClient directly with in-app, tel, mailto, geo and market URLs, first with
 * activity resolution checked and then without. The last test covers refresh, back and up.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

    /**
     * Extra key for the page within a screen's asset folder; the link test reads the same key back
     * from the intent a link starts.
     */
    private static final String PAGE = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.NAVIGATION_PAGE";

    /** Opens the screen as the start screen does: a tap on its row. */
    private static Activity openFromStartScreen(Class<? extends Activity> screen, String page) {
        MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = main.findViewById(R.id.screens);
        String[] screens = main.getResources().getStringArray(R.array.activity_000_screens);
        // The array holds fully qualified class names, and the row position is taken as the array
        // index; row is -1 when the class is not listed.
        int row = java.util.Arrays.asList(screens).indexOf(screen.getName());
        // performItemClick runs the list's item click listener with no view, and with the row
        // passed as both position and id.
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (page != null) {
            // The value is a path such as "/page2.html", which the screen appends to its own asset
            // folder.
            intent.putExtra(PAGE, page);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static void loadsItsPages(Class<? extends Activity> screen) throws Exception {
        String name = screen.getSimpleName();
        Activity activity = openFromStartScreen(screen, null);
        assertEquals("file:///android_asset/" + name + "/index.html", web(activity).getLastLoadedUrl());
        // Opening and closing each asset proves both pages are packaged; open throws IOException
        // if one is missing, failing the test.
        activity.getAssets().open(name + "/index.html").close();
        activity.getAssets().open(name + "/page2.html").close();

        activity = openFromStartScreen(screen, "/page2.html");
        assertEquals("file:///android_asset/" + name + "/page2.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void html92005LoadsItsPage() throws Exception {
        loadsItsPages(Html92005.class);
    }

    @Test
    public void html93091LoadsItsPage() throws Exception {
        loadsItsPages(Html93091.class);
    }

    @Test
    public void html98888LoadsItsPage() throws Exception {
        loadsItsPages(Html98888.class);
    }

    @Test
    public void linksGoToTheAppsThatHandleThem() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for a start that
        // nothing resolves, so links without a handler must be caught by the screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> screen : new Class[] {Html92005.class, Html93091.class, Html98888.class}) {
            Activity activity = openFromStartScreen(screen, null);
            WebView webView = activity.findViewById(R.id.webView1);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // A mivorio: link names a screen by simple class name plus a page path; from every
            // screen, including Html93091 itself, it starts Html93091 with "/page2.html" as the
            // page extra.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Html93091/page2.html"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Html93091.class.getName(), started.getComponent().getClassName());
            assertEquals("/page2.html", started.getStringExtra(PAGE));

            // An unknown screen name shows failed_to_open_url formatted with the whole link; the
            // return value is not checked here.
            client.shouldOverrideUrlLoading(webView, "mivorio:NoSuchScreen");
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio:NoSuchScreen"), ShadowToast.getTextOfLatestToast());

            // No app on the device handles these links: each shows its own message.
            client.shouldOverrideUrlLoading(webView, "tel:123456789");
            assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
            client.shouldOverrideUrlLoading(webView, "market://details?id=x");
            assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        }
        // With checking off every start succeeds, so the same kinds of link now start intents: tel
        // gives ACTION_DIAL, the rest ACTION_VIEW, each with the link as its data.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Activity activity = openFromStartScreen(Html92005.class, null);
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[][] links = {{"tel:123456789", Intent.ACTION_DIAL}, {"mailto:info@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Jakarta", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // A page of the same folder loads in the WebView itself.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "file:///android_asset/Html92005/page2.html"));
        // getNextStartedActivity consumes each intent it returns, so null here also shows that the
        // loop left no starts unread.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsBackGoesBackInThePageAndUpReturnsToTheStartScreen() {
        Activity activity = openFromStartScreen(Html98888.class, null);
        ShadowWebView webView = web(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh menu item calls reload exactly once.
        assertEquals(1, webView.getReloadInvocations());

        // Two history entries give the shadow WebView a page to go back to, so the back key must
        // go back in the page and not finish the screen.
        webView.pushEntryToHistory("file:///android_asset/Html98888/index.html");
        webView.pushEntryToHistory("file:///android_asset/Html98888/page2.html");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The up item starts MivorioMainActivity rather than only finishing this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MivorioMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
