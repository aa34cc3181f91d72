/*
 * Robolectric tests for the Audio272170 screen: list, play and pause, the time display that blinks
 * only while paused, track info for a stream and for an asset, ringtone, share, download-and-play,
 * and kept shuffle and repeat. setUp starts a local server that answers the stream's status-page
 * requests, gives every media source a 60-second info, binds the cache and player services, and
 * opens the screen. Every action on the screen is followed by pump, which runs the services that
 * were started, so their results reach the screen before the asserts.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.View;
import android.widget.PopupMenu;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio272170Test {

    /**
     * Second track on the local server; the cache, the player and the shared text are checked
     * against it.
     */
    private static final String REMOTE = "http://127.0.0.1:8090/Audio272170/sholawat2.mp3";

    private HttpServer server;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio272170> controller;
    private Audio272170 screen;

    @Before
    public void setUp() throws Exception {
        // Every request gets the same status page, which is where the stream's title and bitrate
        // come from.
        server = serve("/Audio272170/sholawat2.mp3", () -> STATUS_PAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        cache = bindable(AudioCacheService.class, null).get();
        audio = bindable(AudioService.class, START).get();
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the screen as the start screen does, and lets the playlist manager load its list. */
    private void open() {
        controller = Robolectric.buildActivity(Audio272170.class, new Intent(app, Audio272170.class)).setup();
        screen = controller.get();
        // Without this, the playlist request would stay queued and the list would have no rows.
        pump();
    }

    /** Runs the services that were started, until nothing more is started. */
    private void pump() {
        // The two bound services are passed as instances; only intents for these three started
        // services are run.
        runServices(audio, cache, Audio272170_PlaylistManager.class, FileDownloader.class, SetRingtoneService.class);
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void choose(int position, int title) {
        AudioScreenTestSupport.choose(screen, position, title);
        pump();
    }

    /** Waits for a track-info lookup and returns the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        choose(position, R.string.audio_context_menu_track_info);
        // The dialog is filled after a lookup, so this polls the screen's flag rather than taking
        // the latest dialog at once.
        waitUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheTracksAndPlaysAndPausesATappedOne() {
        // Recording starts after setUp, so only the states caused by the tap are listed.
        List<String> states = recordStates();
        assertEquals("Sholawat 1", text(row(screen, 0), R.id.audio_row_title));
        assertEquals("Sholawat 2", text(row(screen, 1), R.id.audio_row_title));
        assertEquals("Sholawat Radio", text(row(screen, 2), R.id.audio_row_title));

        row(screen, 0).performClick();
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
        row(screen, 0).performClick();
        pump();
        // Four 500 ms steps, two seconds of looper time; while playing, the time must be visible
        // at every step.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        screen.findViewById(R.id.pause).performClick();
        pump();
        List<Integer> seen = new ArrayList<>();
        // Paused, the same two seconds must show the time both hidden and shown, so it toggles at
        // least once.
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
        // Every asset file descriptor becomes the source named asset, so the artist tag below is
        // the one read for track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Syech");

        View info = trackInfo(0).getWindow().getDecorView();

        assertEquals("Habib Syech", text(info, R.id.artist_text));
        assertEquals("A recited sholawat", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Both permissions are granted: one for writing the ringtone file, one for changing the
        // default ringtone setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);

        choose(0, R.string.audio_context_menu_ringtone);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Ids start at 1, so row index id - 1 is the row the default points at; its file must be
        // sholawat1.wav in the public ringtones folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sholawat1.wav").getPath(),
                MediaProvider.rows.get((int) ContentUris.parseId(ringtone) - 1).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void shareSendsTheTracksTitle() {
        choose(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The listening_to string is filled with the title, a space and the track's link.
        assertEquals(app.getString(R.string.listening_to, "Sholawat 2 " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayEndsCachedAndPlaying() {
        choose(1, R.string.audio_context_menu_download_and_play);

        // One choice, with pump, ends with the file cached and played locally.
        assertTrue(cache.getItem(REMOTE).cached);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Sholawat 2", audio.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Destroying the first screen means the second can only learn the modes from what was
        // stored.
        controller.pause().stop().destroy();

        open();
        // A PopupMenu with no anchor supplies an empty Menu; onCreateOptionsMenu fills it and
        // onPrepareOptionsMenu sets the check marks.
        android.view.Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }
}
