package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio272170Test {

    private static final String REMOTE = "http://127.0.0.1:8090/Audio272170/sholawat2.mp3";
    private static final byte[] AUDIO = "ID3 sholawat audio".getBytes();

    private HttpServer server;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio272170> controller;
    private Audio272170 screen;

    @Before
    public void setUp() throws Exception {
        // The tracks name port 8090; another test run on this machine may hold it for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/Audio272170/sholawat2.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>1,1,5,100,2,128,Song, with commas</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Opens the screen as the start screen does, and lets the playlist manager load its list. */
    private void open() {
        controller = Robolectric.buildActivity(Audio272170.class, new Intent(app, Audio272170.class)).setup();
        screen = controller.get();
        pump();
    }

    /** Runs the services that were started, until nothing more is started. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio272170_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio272170_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a track-info lookup and returns the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextMenu(position, 6);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheTracksAndPlaysAndPausesATappedOne() {
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        assertEquals("Sholawat 1", text(row(0), R.id.audio_row_title));
        assertEquals("Sholawat 2", text(row(1), R.id.audio_row_title));
        assertEquals("Sholawat Radio", text(row(2), R.id.audio_row_title));

        row(0).performClick();
        pump();

        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Sholawat 1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        pump();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timeBlinksOnlyWhilePaused() {
        View time = screen.findViewById(R.id.time_current);
        row(0).performClick();
        pump();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        screen.findViewById(R.id.pause).performClick();
        pump();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() throws Exception {
        View info = trackInfo(2).getWindow().getDecorView();

        assertEquals("Sholawat Radio\n\nSong, with commas", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));
    }

    /** The slip: an asset's tags went to the stream display, which has no place for them. */
    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Syech");

        View info = trackInfo(0).getWindow().getDecorView();

        assertEquals("Habib Syech", text(info, R.id.artist_text));
        assertEquals("A recited sholawat", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() {
        SetRingtoneServiceTest.MediaProvider.rows.clear();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);

        contextMenu(0, 1);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sholawat1.wav").getPath(),
                SetRingtoneServiceTest.MediaProvider.rows.get((int) ContentUris.parseId(ringtone) - 1).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void shareSendsTheTracksTitle() {
        contextMenu(1, 4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Sholawat 2 " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayEndsCachedAndPlaying() {
        contextMenu(1, 11);

        assertTrue(cache.getItem(REMOTE).cached);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Sholawat 2", audio.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        open();
        android.view.Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }
}
