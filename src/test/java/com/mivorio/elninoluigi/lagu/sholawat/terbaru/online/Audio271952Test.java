/*
 * Runs the Audio271952 screen end to end under Robolectric, with real AudioService and
 * AudioCacheService instances and a local HTTP server for the remote track and its status page.
 * Media players, metadata and toasts are shadowed. Each test opens the screen and acts through
 * rows, context menus or the options menu. drive() then runs the started services, so their work
 * is done before the test checks the screen, services, dialogs, toasts or content providers.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio271952Test {

    /**
     * The remote track's address; the share text and the cache check both expect it exactly.
     */
    private static final String REMOTE = "http://127.0.0.1:8090/Audio271952/sholawat_2.mp3";

    /**
     * Counts the server's answers, so a test can see that a repeated track-info lookup asked only
     * once.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    private List<String> states;
    private Application app;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio271952> controller;
    private Audio271952 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The ringtone copy goes to public external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The asset is the only descriptor data source: one key gives its tags and its length.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every media player source gets a 500 ms duration and no preparation delay, so playback
        // reaches Playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        cache = bindable(AudioCacheService.class, null).get();
        audio = bindable(AudioService.class, START).get();
        states = recordStates();
    }

    @After
    public void tearDown() {
        // Only tests that call serve have a server; stopping it lets the next test serve again.
        if (server != null)
            server.stop(0);
    }

    private void serve(String statusPage) throws IOException, InterruptedException {
        // The supplier runs once per request, and it counts the request before returning the page.
        server = AudioScreenTestSupport.serve("/Audio271952/sholawat_2.mp3", () -> {
            statusFetches.incrementAndGet();
            return statusPage;
        });
    }

    /** Opens the screen as the start screen does and lets its playlist load. */
    private Audio271952 open() {
        controller = Robolectric.buildActivity(Audio271952.class, new Intent(app, Audio271952.class)).setup();
        screen = controller.get();
        drive();
        return screen;
    }

    /** Runs the services that the app started, as Android would, until none is left. */
    private void drive() {
        // SetRingtoneService and FileDownloader are included so that a ringtone or download chosen
        // from a menu completes within drive().
        runServices(audio, cache, Audio271952_PlaylistManager.class, FileDownloader.class, SetRingtoneService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void choose(int position, int title) {
        // Running the services right away means the chosen action has finished when choose
        // returns.
        AudioScreenTestSupport.choose(screen, position, title);
        drive();
    }

    /** Closes the track info as its OK button does. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTitlesAndTapPlaysAndPauses() {
        open();
        assertEquals("Sholawat 1", ((TextView) row(screen, 0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Sholawat radio", ((TextView) row(screen, 2).findViewById(R.id.audio_row_title)).getText().toString());

        row(screen, 0).performClick();
        drive();

        // Exactly these two states, in this order, show that one tap starts playback with no pause
        // or error in between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        drive();

        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsStreamStatusAndAssetTags() throws Exception {
        // The page is wrapped in tags and the title holds a comma, so both the tag stripping and
        // the seven-field split are tested.
        serve("<html><body>1,1,5,100,2,128,Song, with commas</body></html>");
        open();

        choose(2, R.string.audio_context_menu_track_info);
        waitUntil(() -> screen.showingTrackInfo);

        String sep = System.getProperty("line.separator");
        // The title text is the track title, a blank line, then the stream's song title.
        assertEquals("Sholawat radio" + sep + sep + "Song, with commas", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        // Listeners 1 and 2 unique come from the first and fifth fields, and bitrate 128 from the
        // sixth.
        assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 1 (2 unique)")
                && status.contains("Bitrate: 128 kbps"));

        // The tags are added under the asset key that setUp gave every descriptor source, before
        // the asset lookup starts.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya Nabi Salam");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        closeTrackInfo();
        choose(0, R.string.audio_context_menu_track_info);
        waitUntil(() -> screen.showingTrackInfo);

        assertEquals("Ya Nabi Salam", dialogText(R.id.title_text));
        assertEquals("Sabyan", dialogText(R.id.artist_text));
        assertEquals("A recited sholawat", dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() throws Exception {
        // Rows from earlier tests are cleared, so the inserted row is the first and gets id 1.
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();

        choose(0, R.string.audio_context_menu_ringtone);

        assertEquals("Sholawat 1", MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        // The default ringtone must point at the very row the service inserted.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsTheTrackTitle() {
        open();

        choose(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the track title and its remote address.
        assertEquals("Listening to Sholawat 2 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesThenPlaysTheTrack() throws Exception {
        serve("");
        open();

        choose(1, R.string.audio_context_menu_download_and_play);

        assertTrue(cache.isInCache(REMOTE));
        assertTrue(audio.isPlaying());
        // Playing but not streaming shows that playback reads the cached copy.
        assertFalse(audio.isStreaming());
        assertEquals("Sholawat 2", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuAreKept() {
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // The screen is destroyed and built again, so the checks below see only what was kept
        // across that.
        controller.pause().stop().destroy();

        open();
        menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu is what sets the check marks from the saved modes.
        screen.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The service's playlist must carry the modes as well, not only the menu.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void badStatusPageIsNotFetchedAgainAndUntaggedAssetGivesAToast() throws Exception {
        // The page has no seven-field line, so the lookup ends in ERROR_NOT_STATUS_PAGE and the
        // dialog falls back to the playlist's title and description.
        serve("<html><body>Not a status page</body></html>");
        open();

        choose(2, R.string.audio_context_menu_track_info);
        waitUntil(() -> screen.showingTrackInfo);
        assertEquals("Sholawat radio", dialogText(R.id.title_text));
        assertEquals("A live sholawat stream", dialogText(R.id.description_text));
        closeTrackInfo();

        choose(2, R.string.audio_context_menu_track_info);
        // The dialog is up at once without waiting, and the counter shows the failed page was not
        // fetched again.
        assertTrue(screen.showingTrackInfo);
        assertEquals(1, statusFetches.get());

        // No tags were added for the asset this time, so the lookup finds nothing and the screen
        // shows a toast instead of a dialog.
        choose(0, R.string.audio_context_menu_track_info);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamIsNotSetAsRingtone() {
        // The permission is granted so that only the live-stream check can stop the ringtone.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();

        choose(2, R.string.audio_context_menu_ringtone);

        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any service starts.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void recreatedDuringAnAssetLookupBeforeItsPlaylistIsBackTheScreenEndsTheLookup() {
        open();
        // Lookups queue on this executor and run only at runAll, so the lookup is still pending
        // when the activity is recreated.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        AudioScreenTestSupport.choose(screen, 0, R.string.audio_context_menu_track_info);

        screen = controller.recreate().get();
        // Android prepares the restored spinner again; Robolectric keeps no managed dialog across a recreation.
        screen.onPrepareDialog(3, ShadowDialog.getLatestDialog());
        // The lookup finishes only now, for a screen whose playlist is not back yet, and it must
        // end in the failure toast rather than a dialog.
        lookups.runAll();
        drive();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
