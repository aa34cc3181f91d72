package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio282080Test {

    /**
     * The cache keys downloaded tracks by their full URL, so BASE + "sholawat2.mp3" is the key
     * that the download tests look up.
     */
    private static final String BASE = "http://127.0.0.1:8090/Audio282080/";
    /**
     * Incremented on the server's thread for every status page request, hence atomic; the
     * failing-status test expects it to stay at 1 after two info requests.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    /**
     * Read by the server's thread on each request, hence volatile; a test may swap in another page
     * before opening the screen.
     */
    private volatile String statusPage = STATUS_PAGE;
    /**
     * Player states in the order they were broadcast since setUp, e.g. "Preparing" then "Playing"
     * after a row is tapped.
     */
    private List<String> states;
    private Application app;
    private HttpServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Stays null until open runs, which is why tearDown checks it.
     */
    private ActivityController<Audio282080> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The local broadcast hub outlives a test: services that earlier tests left would answer too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The supplier is called per request to /7.html, so each fetch is counted and serves
        // whatever statusPage holds at that moment.
        server = serve("/Audio282080/sholawat2.mp3", () -> {
            statusFetches.incrementAndGet();
            return statusPage;
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The asset is opened as a descriptor; it is known to the shadows as "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every source reports a 500 ms duration and zero preparation delay, so preparing
        // completes at once and a tap reaches Playing within one pump.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        cacheController = bindable(AudioCacheService.class, null);
        cache = cacheController.get();
        audioController = bindable(AudioService.class, START);
        audio = audioController.get();
        // Registered after the hub reset, so the receiver sits on the fresh instance that these
        // services broadcast through.
        states = recordStates();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the real lifecycle order, so the screen can unbind before
        // the services it uses are destroyed.
        if (controller != null)
            controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        server.stop(0);
    }

    /** Opens the screen as the start screen does, then lets its playlist manager fill the list. */
    private Audio282080 open() {
        // setup runs the screen through create, start and resume; the pump that follows runs the
        // playlist manager that fills the list.
        controller = Robolectric.buildActivity(Audio282080.class, fromStartScreen(Audio282080.class)).setup();
        pump();
        return controller.get();
    }

    /** Hands the services that the app started to them, until none is left. */
    private void pump() {
        // Only these intent service types are run; any other started service is dropped by
        // runServices.
        runServices(audio, cache, Audio282080_PlaylistManager.class, FileDownloader.class, SetRingtoneService.class);
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void choose(Audio282080 screen, int position, int title) {
        // Under Robolectric the long press shows the context menu as an AlertDialog, whose list
        // rows are the menu items, matched here by title text.
        row(screen, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                // Position i and id i select the entry; pump then runs whatever the choice
                // started, such as a download or the ringtone service.
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // The test fails here when the menu does not offer that title, instead of carrying on with
        // nothing chosen.
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    /** Asks for the row's track info and waits for the info dialog, after closing any shown before. */
    private Dialog trackInfo(Audio282080 screen, int position) throws InterruptedException {
        // Closing the earlier dialog keeps the wait below from accepting a previous info dialog as
        // the new one.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        choose(screen, position, R.string.audio_context_menu_track_info);
        // The info dialog fills in after work on other threads, such as fetching the status page
        // or reading tags. The wait therefore polls for up to about 10 seconds, pumping services
        // each step, until a showing dialog has a title view.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null,
                this::pump);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheTracksPlaysATappedOneAndPauses() {
        Audio282080 screen = open();
        assertEquals("Sholawat 1", text(row(screen, 0), R.id.audio_row_title));
        assertEquals("Sholawat 2", text(row(screen, 1), R.id.audio_row_title));
        assertEquals("Sholawat Radio", text(row(screen, 2), R.id.audio_row_title));

        row(screen, 0).performClick();
        pump();
        // Exactly these two states are expected, because the zero preparation delay set in setUp
        // leaves nothing in between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        // The tag is stored under the "asset" data source, which every opened descriptor maps to,
        // so row 0's asset-backed track reports this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hadad Alwi");
        Audio282080 screen = open();

        View info = trackInfo(screen, 2).getWindow().getDecorView();
        // The stream title, a blank line, then the song title from STATUS_PAGE; that title keeps
        // its own commas, so splitting the page on commas must not cut it.
        assertEquals("Sholawat Radio\n\nSong, with commas", text(info, R.id.title_text));
        // 128 comes from the served status page and is formatted through the metadata_bitrate
        // string.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));

        // A fresh screen: Robolectric prepares a managed dialog only when it creates it.
        controller.pause().stop().destroy();
        screen = open();
        info = trackInfo(screen, 0).getWindow().getDecorView();
        assertEquals("Sholawat 1", text(info, R.id.title_text));
        assertEquals("Hadad Alwi", text(info, R.id.artist_text));
        assertEquals("A recited sholawat", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefaultRingtone() {
        // rows is static and outlives earlier tests, so it is emptied before the provider is
        // registered, keeping ids starting at 1.
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Granted before opening, so the permission is already held when the ringtone is set.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio282080 screen = open();

        choose(screen, 0, R.string.audio_context_menu_ringtone);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI ends in the id that MediaProvider.insert returned, which is the 1-based
        // row count: the first insert gets id 1, read back as rows.get(0).
        assertEquals("Sholawat 1", MediaProvider.rows
                .get((int) ContentUris.parseId(ringtone) - 1).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheTracksTitle() {
        Audio282080 screen = open();

        choose(screen, 1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sholawat 2"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysIt() {
        Audio282080 screen = open();
        // Kept to prove later that download-and-play reuses the same Playlist object instead of
        // loading a new one.
        Playlist shown = audio.getPlaylist();

        choose(screen, 1, R.string.audio_context_menu_download_and_play);

        // Checked by the full URL key, and also on disk at the path the cache gives for it.
        assertTrue(cache.isInCache(BASE + "sholawat2.mp3"));
        assertTrue(new File(cache.getFilePath(BASE + "sholawat2.mp3")).exists());
        // Playing from the cached file, so the service reports it is not streaming.
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        assertEquals("Sholawat 2", audio.getCurrentItem().title);
        // The service already holds this playlist: it is not reloaded.
        assertSame(shown, audio.getPlaylist());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        Audio282080 screen = open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction triggers the screen's menu handling for these two items.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        // Destroying the screen and pumping lets any save work started on close run before the
        // screen is opened again.
        controller.pause().stop().destroy();
        pump();

        screen = open();
        // Rebuilds the options menu and idles the main looper so the menu shows the restored modes
        // before they are read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The modes are also held by the service's playlist, not only by the menu's checked state.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void upReturnsToTheStartScreen() {
        Audio282080 screen = open();

        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(MivorioMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // The screen's own paths

    @Test
    public void downloadAndPlayFromAnotherPlaylistReloadsThisOne() {
        Audio282080 screen = open();
        String id = audio.getPlaylist().id;
        // A one-track playlist under another name replaces the screen's own, so download-and-play
        // must load the screen's playlist again by its id.
        audio.setPlaylist(new Playlist.PlaylistBuilder("Other", null)
                .addTracks(new String[] {"other.wav"}, null, null, null).build());

        choose(screen, 1, R.string.audio_context_menu_download_and_play);
        assertEquals(id, audio.getPlaylist().id);
        assertEquals("Sholawat 2", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void restartClearsTheStoredPositionOfTheTrack() {
        Audio282080 screen = open();
        row(screen, 0).performClick();
        pump();
        // Stores a 4200 position under the bare file name that this asset track is keyed by.
        cache.setProgress("sholawat1.wav", 4200);

        choose(screen, 0, R.string.audio_context_menu_restart);

        // Restart resets the stored position to 0.
        assertEquals(0, cache.getItem("sholawat1.wav").progress);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsShownAloneAndNotFetchedAgain() throws Exception {
        // A page without the comma-separated status line, so the info dialog gets no stream status
        // from it.
        statusPage = "<html><body>Icecast</body></html>";
        Audio282080 screen = open();

        View info = trackInfo(screen, 2).getWindow().getDecorView();
        assertEquals("Sholawat Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // A second request for the same stream is answered without another fetch, so the counter
        // stays at 1.
        trackInfo(screen, 2);
        assertEquals(1, statusFetches.get());
    }

    @Test
    public void openingMarksACachedTrackWhoseFileIsGoneAsNotCached() throws Exception {
        cache.selectCache("audio_cache.dat");
        // The entry claims a cached file under a name that was never written to disk.
        cache.cacheMap.setFilename(BASE + "sholawat2.mp3", "gone.mp3");
        cache.cacheMap.setCached(BASE + "sholawat2.mp3", true);

        open();

        // The check of cached files runs on another thread, so the test polls with pump until the
        // entry is no longer reported as cached.
        waitUntil(() -> !cache.isInCache(BASE + "sholawat2.mp3"), this::pump);
    }
}
