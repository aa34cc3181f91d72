/*
 * Robolectric tests for the Audio281530 screen, choosing context actions by fixed group ids and
 * counting status page requests. setUp starts a local server whose supplier counts each status
 * request and returns statusPage. It then creates the cache service through bindable, creates the
 * audio service directly and registers its binder for bindService, and opens the screen.
 * runServices() also runs the cache loader, saver and updater, so cache state is settled after
 * each action. showTrackInfo waits on the screen's trackInfoTask before any dialog is read.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio281530Test {

    private static final String BASE = "http://127.0.0.1:8090/Audio281530/";
    private static final String REMOTE = BASE + "sholawat_2.mp3";
    /**
     * Group ids given to menuItem: each one picks an action, and the position picks the row it
     * applies to.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, SHARE = 4, DOWNLOAD_AND_PLAY = 11;

    /**
     * Counts the status requests the server answers, so a test can show that a second lookup did
     * not ask again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while a test may change it beforehand
     * on its own thread.
     */
    private volatile String statusPage = STATUS_PAGE;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audio281530 screen;

    @Before
    public void setUp() throws Exception {
        server = serve("/Audio281530/sholawat_2.mp3", () -> {
            statusRequests.incrementAndGet();
            return statusPage;
        });

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file descriptor that a player or a tag reader gets is the bundled asset's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", REMOTE, BASE + "stream"}) {
            // 60000 ms duration and no preparation delay; the blink test needs a track that lasts
            // past its idle periods.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        cache = bindable(AudioCacheService.class, null);
        // The audio service is only created, not started. Its binder is registered so that the
        // screen's bindService gets this very instance, the one the asserts read.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        screen = open();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /** Opens the screen as the start screen does, and lets its playlist manager build the list. */
    private Audio281530 open() {
        // Built with the start screen's intent, then runServices lets the playlist manager fill
        // the list.
        Audio281530 activity = Robolectric.buildActivity(Audio281530.class, fromStartScreen(Audio281530.class)).setup().get();
        runServices();
        return activity;
    }

    /** Runs the started services in order, the cache's own workers too. */
    private void runServices() {
        // The cache workers follow the services and the playlist manager, so a download is saved
        // and the cache map updated before the asserts.
        AudioScreenTestSupport.runServices(audio.get(), cache.get(), Audio281530_PlaylistManager.class, FileDownloader.class,
                SetRingtoneService.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void showTrackInfo(int position) throws Exception {
        screen.onContextItemSelected(menuItem(TRACK_INFO, position));
        // A null task is skipped. Otherwise the test waits up to 10 seconds for the lookup and
        // then runs idle(), so the result reaches the dialog before it is read.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private void tap(int position) {
        row(screen, position).performClick();
        runServices();
    }

    @Test
    public void listShowsTheTracksATapPlaysAndPauseShowsPlay() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the laid-out children are read, which here must be exactly the three rows in order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Sholawat 1", "Sholawat 2", "Sholawat Radio"), titles);

        List<String> states = recordStates();
        tap(0);
        // The tapped asset goes from Preparing to Playing, and the play button is hidden while it
        // plays.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 1", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        // Pausing records Paused as the third state, after Preparing and Playing.
        assertEquals("Paused", states.get(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        showTrackInfo(2);
        assertEquals("Sholawat Radio\n\nSong, with commas", dialogText(R.id.title_text));
        // The status text comes from the served page: status, listeners with the unique count,
        // peak, max and bitrate, one to a line.
        assertEquals("Status: online\nListeners: 1 (2 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
        screen = open();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        showTrackInfo(0);
        assertEquals("Sholawat 1", dialogText(R.id.title_text));
        assertEquals("Sabyan", dialogText(R.id.artist_text));
        assertEquals("2018", dialogText(R.id.year_text));
        // An asset has no stream status, so that view is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefaultRingtone() throws Exception {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only WRITE_EXTERNAL_STORAGE is granted here, which must be enough for the ringtone
        // action.
        screen.onContextItemSelected(menuItem(RINGTONE, 0));
        runServices();

        ContentValues row = MediaProvider.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The track is written out as sholawat_1.wav, and the stored row's data column points at
        // that file.
        assertEquals("sholawat_1.wav", new File(row.getAsString(MediaStore.MediaColumns.DATA)).getName());
        // The default ringtone uri must end in id 1, the row just stored.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsTheTracksTitle() {
        // Share needs no service work, so the started intent is read at once.
        screen.onContextItemSelected(menuItem(SHARE, 1));

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sholawat 2 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysTheCopy() throws Exception {
        AudioCacheMap map = cache.get().cacheMap;
        // The copy's path is built as the cache names it, so the player shadow can be given media
        // for it before it is played.
        String copy = new File(map.getDirectory(), map.makeFilename(REMOTE)).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(60000, 0));

        screen.onContextItemSelected(menuItem(DOWNLOAD_AND_PLAY, 1));
        runServices();

        // The item must be marked cached and its file must exist, and playback must come from the
        // copy, not the stream.
        assertTrue(cache.get().getItem(REMOTE).cached);
        assertTrue(new File(copy).exists());
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
        assertEquals(REMOTE, audio.get().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuAreKept() throws Exception {
        // A RoboMenuItem with just the id is enough, since the choice is made by item id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen = open();

        // The shuffle and repeat choices sit in submenus, so the checked items are looked up
        // inside them after onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    // The screen's own paths

    @Test
    public void upReturnsToTheStartScreen() {
        // Up must start the start screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MivorioMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        tap(0);
        // After 700 ms of playing the time is still visible: it does not blink during playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        // Pausing hides the time at once, and 500 ms later it is shown again, which makes it
        // blink.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        runServices();
        // Once play resumes, the time is visible again 700 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // A page without the expected status content, so the dialog falls back to the item's own
        // title and description.
        statusPage = "<html><body><h1>Icecast</h1></body></html>";
        showTrackInfo(2);
        assertEquals("Sholawat Radio", dialogText(R.id.title_text));
        assertEquals("A live sholawat stream", dialogText(R.id.description_text));

        // The second request must show the dialog without asking the server again: the count stays
        // at 1.
        showTrackInfo(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void aRecreatedScreenDoesNotReplayTheAutoPlayItWasLaunchedWith() {
        // A 5000 ms preparation delay keeps the stream preparing, so it is still the current item
        // when the screen is recreated.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "stream"), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        // The launch intent asks to auto play track 1; setup and runServices act on it before the
        // stream is tapped.
        ActivityController<Audio281530> controller = Robolectric.buildActivity(Audio281530.class,
                fromStartScreen(Audio281530.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        runServices();
        tap(2);
        assertTrue(audio.get().isPreparing());

        // The recreated screen gets the same intent, yet the current item must stay the stream
        // rather than switching back to track 1.
        screen = controller.recreate().get();
        runServices();

        assertEquals(BASE + "stream", audio.get().getCurrentItem().uri);
    }
}
