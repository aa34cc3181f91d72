/*
 * Helpers shared by the audio-screen tests. They provide a local HTTP server on the fixed port
 * that the track URLs name, services handed out in-process to bindService calls, and a loop that
 * runs started services as Android would. They also provide polling waits and view helpers that
 * lay the list out and read texts. A test usually calls serve and bindable in setUp and
 * recordStates after resetting the broadcast hub, then fromStartScreen to open the screen and
 * runServices after each action. MediaProvider's rows are static, so tests that use it clear them
 * first.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** What the audio-screen tests share: the local server, the bound services, the started services run as Android would. */
final class AudioScreenTestSupport {

    /**
     * The action under which bindable registers the player service.
     */
    static final String START = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START";
    /**
     * Body served at /7.html; the song title shown from it is "Song, with commas", commas
     * included.
     */
    static final String STATUS_PAGE = "<html><body>1,1,5,100,2,128,Song, with commas</body></html>";

    private AudioScreenTestSupport() {
    }

    /** The MediaStore: keeps the rows inserted into it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test until cleared; a row's
         * id is its 1-based position.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so the first insert gets 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Looks the row up by id - 1; an id never inserted throws IndexOutOfBoundsException.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /**
     * Serves the track at its path (none where null) and the stream's status page at /7.html, on
     * 127.0.0.1:8090: the tracks name that port, and another test run may hold it for a while.
     */
    static HttpServer serve(String track, Supplier<String> statusPage) throws IOException, InterruptedException {
        HttpServer server = null;
        // Retries every 100 ms and rethrows the BindException at the 600th retry, about 60
        // seconds, if the port is still held.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
            } catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
        if (track != null)
            server.createContext(track, exchange -> reply(exchange, "audio/mpeg", "ID3 sholawat"));
        server.createContext("/7.html", exchange -> reply(exchange, "text/html", statusPage.get()));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The Content-Length counts the bytes of the encoded body, not its characters.
        exchange.sendResponseHeaders(200, body.getBytes().length);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    /** Creates the service and hands it to whoever binds it with the action (none where null). */
    static <S extends Service> ServiceController<S> bindable(Class<S> type, String action) {
        // get() returns the instance before create runs, and the binder wraps that same instance,
        // so binders hand out the service that create then initializes.
        ServiceController<S> controller = Robolectric.buildService(type);
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
        // A bindService call whose intent matches this action and component is answered with this
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), new ServiceBinder<>(controller.get()));
        return controller.create();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services that the app started, as Android would, until none is left: the player, the cache
     * (its bindings aside) and the intent services of the given types; the others are dropped.
     */
    static void runServices(AudioService audio, AudioCacheService cache, Class<?>... types) {
        idle();
        // The main looper is idled after each intent, because handling one may start another. The
        // loop ends only when no started service is left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null)
                cache.onStartCommand(intent, 0, 1);
            else
                for (Class<?> type : types)
                    if (type.getName().equals(name))
                        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(type.asSubclass(Service.class), intent)
                                .create().get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
        }
    }

    /** Waits for the work of other threads to show, idling the main thread meanwhile. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        waitUntil(done, AudioScreenTestSupport::idle);
    }

    /** Waits for the work of other threads to show, doing step meanwhile. */
    static void waitUntil(BooleanSupplier done, Runnable step) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds; the assert below fails the test if
        // the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            step.run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The player's states as it broadcasts them from now on. */
    static List<String> recordStates() {
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        return states;
    }

    /** The intent that the start screen starts when the screen's row is tapped. */
    static Intent fromStartScreen(Class<? extends Activity> screen) {
        MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
        // The start screen lists screens by class name, so the class name's index is the row to
        // tap.
        int row = Arrays.asList(main.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen.getName());
        ((ListView) main.findViewById(R.id.screens)).performItemClick(null, row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The screen's row at the position, its list laid out first. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The RecyclerView creates view holders only once it has been measured and laid out; 480 ×
        // 800 is a fixed size for that.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so a
        // position beyond the visible rows throws here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the row's context menu as a long press does and picks the entry with the given title. */
    static void choose(Activity screen, int position, int title) {
        // The row fills the menu as a long press would, and the matching entry goes straight to
        // onContextItemSelected, with no dialog shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    /** The context menu entry of that group for the row at the position. */
    static MenuItem menuItem(int group, int position) {
        // The item's id is the position and its group the given group, which is all the screen
        // reads from it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
