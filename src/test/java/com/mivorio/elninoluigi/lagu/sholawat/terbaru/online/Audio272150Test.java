package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio272150Test {

    private static final String PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.";
    private static final String REMOTE = "http://127.0.0.1:8090/Audio272150/sholawat_2.mp3";
    private static final String STATUS_PAGE = "<html><body>1,1,5,100,2,128,Song, with commas</body></html>";

    /** The MediaStore: keeps the rows inserted into it. */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final List<String> states = new ArrayList<>();
    private String statusPage = STATUS_PAGE;
    private HttpServer server;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/Audio272150/sholawat_2.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 12);
            exchange.getResponseBody().write("ID3 sholawat".getBytes());
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, statusPage.length());
            exchange.getResponseBody().write(statusPage.getBytes());
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset descriptor is the same data source, so its tags can be given beforehand.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache);
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), audio);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void bind(Intent intent, Object service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), new ServiceBinder<>(service));
    }

    /** Hands each intent started so far to its service, as the system would (binding ones aside). */
    private void runServices() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio272150_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio272150_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Waits for the screen's background tasks, running the services they start. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen as the app starts it, and lets its playlist be built. */
    private Audio272150 open() {
        Audio272150 screen = Robolectric.buildActivity(Audio272150.class, new Intent(app, Audio272150.class)).setup().get();
        runServices();
        return screen;
    }

    private static View row(Audio272150 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void contextItem(Audio272150 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    private Dialog trackInfo(Audio272150 screen, int position) throws InterruptedException {
        contextItem(screen, 6, position);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsPlaysAndPauses() {
        Audio272150 screen = open();
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getResources().getStringArray(R.array.Audio272150_track_titles)[i],
                    text(row(screen, i).findViewById(R.id.audio_row_title)));
        }

        row(screen, 0).performClick();
        runServices();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 1", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals("Paused", states.get(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsAStreamsStatusAndAnAssetsTags() throws Exception {
        Audio272150 screen = open();
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio\n\nSong, with commas", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Status: online\nListeners: 1 (2 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog.findViewById(R.id.shoutcast_text)));
        // Robolectric prepares a dialog only when it is made, so the next one is made anew.
        screen.removeDialog(2);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        dialog = trackInfo(screen, 0);
        assertEquals("Sholawat 1", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Sabyan", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("2018", text(dialog.findViewById(R.id.year_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A recited sholawat", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void setsTheTrackAsRingtone() {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio272150 screen = open();

        contextItem(screen, 1, 0);

        assertEquals("Sholawat 1", MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(new File(MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).exists());
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void sharesTheTracksTitle() {
        Audio272150 screen = open();

        contextItem(screen, 4, 0);
        assertEquals("Listening to Sholawat 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A track on the web is shared with its link.
        contextItem(screen, 4, 2);
        assertEquals("Listening to Sholawat Radio http://127.0.0.1:8090/Audio272150/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysFromTheRowsMenu() {
        Audio272150 screen = open();

        contextItem(screen, 11, 1);

        assertTrue(cache.getItem(REMOTE).cached);
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Sholawat 2", text(screen.findViewById(R.id.track_title)));
    }

    private static Menu preparedMenu(Audio272150 screen) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void keepsShuffleAndRepeatChosenInTheMenu() {
        Audio272150 screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        Menu menu = preparedMenu(open());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void isOpenedFromTheStartScreenAndUpReturnsThere() {
        MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = main.findViewById(R.id.screens);
        int row = Arrays.asList(main.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(Audio272150.class.getName());
        list.performItemClick(null, row, row);
        assertEquals(Audio272150.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Audio272150 screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(new ComponentName(app, MivorioMainActivity.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        statusPage = "<html>not a status page</html>";
        Audio272150 screen = open();
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio", text(dialog.findViewById(R.id.title_text)));
        screen.removeDialog(2);

        server.removeContext("/7.html");
        dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio", text(dialog.findViewById(R.id.title_text)));
        assertEquals("A live sholawat radio stream", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void cacheSyncForgetsMissingFilesAndRequeuesQueuedDownloads() throws Exception {
        Audio272150 screen = open();
        contextItem(screen, 11, 1);
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.delete());
        // Each change of the player's state runs the sync.
        contextItem(screen, 16, 1);
        waitFor(() -> !cache.getItem(REMOTE).cached);

        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        contextItem(screen, 17, 1);
        waitFor(() -> cache.getItem(REMOTE).cached);
        assertTrue(file.exists());
    }
}
