/*
 * Robolectric tests for the Audio272105 playlist screen. They cover listing and playing tracks,
 * the track-info dialog for a stream and for an asset, setting a ringtone, sharing,
 * download-and-play, and keeping the shuffle and repeat modes. A local HTTP server answers the
 * stream's status-page requests and counts them, while the media player and metadata retriever
 * shadows are given each source's data up front. Robolectric does not run started services by
 * itself, so open, runPlayer and the tests take each started intent and hand it to its service.
 * tearDown stops the server, the screen and the player, and resets the shared static state so no
 * test leaks into the next.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio272105Test {

    /**
     * Playlist id that the player intent from download-and-play must carry.
     */
    private static final String FOLDER = "Audio272105/playlist_755236_647135_272105";
    /**
     * Second track on the local server; it is both the player's data source and the key the cache
     * is asked about.
     */
    private static final String REMOTE = "http://127.0.0.1:8090/Audio272105/sholawat_2.mp3";
    /**
     * Prefix of this app's intent extra names; a key such as PLAYLIST_ID is appended to it.
     */
    private static final String EXTRA = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.";

    /**
     * Counts hits on the served path, so a test can prove the status page was fetched only once
     * over two dialogs.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Body the server sends back. It is volatile because the server's handler thread reads it
     * while the test thread may replace it.
     */
    private volatile String statusPage = STATUS_PAGE;
    private List<String> states;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioService> player;
    private AudioCacheService cache;
    private ActivityController<Audio272105> controller;
    private Audio272105 activity;

    @Before
    public void setUp() throws Exception {
        // The supplier runs on every request, so a later change to statusPage changes what the
        // next lookup gets.
        server = serve("/Audio272105/sholawat_2.mp3", () -> {
            statusRequests.incrementAndGet();
            return statusPage;
        });
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 60000 ms track with no preparation delay, so preparing finishes as soon as the looper
        // runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Recording starts before the screen opens, so states holds every player state of the test
        // in order.
        states = recordStates();
        cache = bindable(AudioCacheService.class, null).get();
        player = bindable(AudioService.class, START);
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only the screen opened last is torn down here; a test that reopens the screen destroys
        // the earlier one itself.
        controller.pause().stop().destroy();
        player.destroy();
        // Puts null in place of the stored cache map so that an item downloaded in one test does
        // not show as cached in the next.
        AudioCacheService.putMap("audio_cache.dat", null);
        // Drops the file-descriptor transform that a track-info test may have set.
        DataSource.reset();
    }

    /** Opens the screen as the start screen does, and runs the playlist requests it makes. */
    private void open() {
        controller = Robolectric.buildActivity(Audio272105.class, new Intent(app, Audio272105.class)).setup();
        activity = controller.get();
        // Each pass takes the next started playlist-manager intent, runs it on the test thread
        // through onHandleIntent, then idles so the screen gets the result; the loop stops when
        // the queue holds no more such requests.
        for (Intent request; (request = take(Audio272105_PlaylistManager.class)) != null; idle()) {
            Robolectric.buildService(Audio272105_PlaylistManager.class, request).create().get().onHandleIntent(request);
        }
    }

    /** The next request started for the service, the ones for other services dropped. */
    private Intent take(Class<?> service) {
        // getNextStartedService removes each intent from the queue, so intents for other services
        // met on the way are lost, not kept for later.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            if (request.getComponent().getClassName().equals(service.getName())) {
                return request;
            }
        }
        return null;
    }

    private void runPlayer() {
        // Delivers the player intent the screen just started; idle then lets the state changes
        // reach the screen's buttons and title.
        player.withIntent(take(AudioService.class)).startCommand(0, 1);
        idle();
    }

    /** Picks an entry of the row's context menu by its title. */
    private void choose(int position, int title) {
        AudioScreenTestSupport.choose(activity, position, title);
        idle();
    }

    private Dialog trackInfo(int position) throws Exception {
        choose(position, R.string.audio_context_menu_track_info);
        // The dialog is filled after a lookup finishes, so this polls the screen's flag instead of
        // taking the latest dialog right away.
        waitUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog dialog) {
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(Audio272105.DIALOG_TRACK_INFO);
    }

    @Test
    public void listShowsTheTracksPlaysTheTappedOneAndPauses() {
        assertEquals("Sholawat 1", text(row(activity, 0), R.id.audio_row_title));
        assertEquals("Sholawat Radio", text(row(activity, 2), R.id.audio_row_title));

        // The tap only starts a player intent; nothing plays until runPlayer delivers it.
        row(activity, 1).performClick();
        runPlayer();

        // Exactly two states, in this order: the remote source was prepared, then started.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 2", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Pause also goes through the player service, so the buttons swap only after runPlayer.
        activity.findViewById(R.id.pause).performClick();
        runPlayer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        Dialog dialog = trackInfo(2);
        assertEquals("Sholawat Radio\n\nSong, with commas", text(dialog.getWindow().getDecorView(), R.id.title_text));
        // The 128 comes from the bitrate in the served status page.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("128"));
        close(dialog);

        // Every asset file descriptor becomes the source named asset, so the tags added under that
        // name are the ones read for track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        dialog = trackInfo(0);
        assertEquals("Sholawat 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Sabyan", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2018", text(dialog.getWindow().getDecorView(), R.id.year_text));
        // An asset has no status page, so the status line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsItemAndIsNotAskedAgain() throws Exception {
        // A page without status fields; the stream's dialog then falls back to its own title.
        statusPage = "<html><body><h1>Icecast</h1></body></html>";
        close(trackInfo(2));
        Dialog dialog = trackInfo(2);

        // One request for two dialogs shows the second one was filled without asking the server.
        assertEquals(1, statusRequests.get());
        assertEquals("Sholawat Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneBecomesTheTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStore inserts now land in MediaProvider; clearing its rows makes the ringtone's row
        // the first one.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MediaProvider.rows.clear();

        choose(0, R.string.audio_context_menu_ringtone);
        Intent request = take(SetRingtoneService.class);
        Robolectric.buildService(SetRingtoneService.class, request).create().startCommand(0, 1);
        // The ringtone is set after startCommand returns, so this polls until the default ringtone
        // URI is non-null.
        waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        assertTrue(MediaProvider.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default points at id 1, the first row inserted after the clear.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsTheTrackTitle() {
        choose(1, R.string.audio_context_menu_share);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sholawat 2"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysIt() {
        choose(1, R.string.audio_context_menu_download_and_play);
        Intent request = take(FileDownloader.class);
        // Runs the download on the test thread, and idle then lets the screen handle its result.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        assertTrue(cache.isInCache(REMOTE));
        // Playback now reads the cached file, a source the player shadow needs its own media info
        // for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(REMOTE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        Intent play = take(AudioService.class);
        // The playlist's id, as the player knows it, not the screen's class name.
        assertEquals(FOLDER, play.getStringExtra(EXTRA + "PLAYLIST_ID"));
        player.withIntent(play).startCommand(0, 1);
        idle();

        assertTrue(player.get().isPlaying());
        assertEquals("Sholawat 2", player.get().getTrackTitle());
        // Not streaming: the track plays from the local copy, not from REMOTE.
        assertTrue(!player.get().isStreaming());
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuAreKept() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        // The first screen is gone before the second opens, so the checked items can only come
        // from stored settings.
        controller.pause().stop().destroy();

        open();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu sets the check marks from the stored modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }
}
