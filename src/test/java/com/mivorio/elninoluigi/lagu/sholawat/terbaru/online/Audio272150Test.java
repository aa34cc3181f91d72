/*
 * Robolectric tests for the Audio272150 screen: list, play and pause, track info, ringtone, share,
 * download-and-play, kept modes, up navigation, and the cache sync driven by player state changes.
 * One AudioService and one AudioCacheService live for the whole test, and every screen opened in
 * it works with them. runServices delivers whatever intents the screen and services have started,
 * and it must follow each action before that action's result can be checked. Context-menu entries
 * are picked by a group id and a row position through onContextItemSelected. One media-info
 * provider serves every source, and every asset descriptor maps to one data source, so no per-file
 * setup is needed.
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
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio272150Test {

    private static final String REMOTE = "http://127.0.0.1:8090/Audio272150/sholawat_2.mp3";

    private List<String> states;
    /**
     * Body the server sends back, read on every request; setting it before open changes the first
     * answer a test gets.
     */
    private String statusPage = STATUS_PAGE;
    private HttpServer server;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = serve("/Audio272150/sholawat_2.mp3", () -> statusPage);

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any source, remote or cached, is a 60000 ms track that prepares at once, so cached
        // copies made during a test play too.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset descriptor is the same data source, so its tags can be given beforehand.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        cache = bindable(AudioCacheService.class, null).get();
        // The same instance serves both screens opened in one test, so playlist modes and the
        // current item can be read from it directly.
        audio = bindable(AudioService.class, START).get();
        states = recordStates();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Hands each intent started so far to its service, as the system would (binding ones aside). */
    private void runServices() {
        AudioScreenTestSupport.runServices(audio, cache, Audio272150_PlaylistManager.class, FileDownloader.class,
                SetRingtoneService.class);
    }

    /** Opens the screen as the app starts it, and lets its playlist be built. */
    private Audio272150 open() {
        // setup runs the screen through create, start and resume, so its playlist request is
        // already queued when runServices runs.
        Audio272150 screen = Robolectric.buildActivity(Audio272150.class, new Intent(app, Audio272150.class)).setup().get();
        runServices();
        return screen;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void contextItem(Audio272150 screen, int group, int position) {
        // The item is built from the group id and row position alone; runServices then carries out
        // the service work the choice started.
        screen.onContextItemSelected(menuItem(group, position));
        runServices();
    }

    private Dialog trackInfo(Audio272150 screen, int position) throws InterruptedException {
        contextItem(screen, 6, position);
        // Waits for a showing dialog with a title view; runServices is passed as what to repeat
        // between checks, so the lookup's service work keeps going while waiting.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), this::runServices);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsPlaysAndPauses() {
        Audio272150 screen = open();
        for (int i = 0; i < 3; i++) {
            // Row titles must match the screen's title array, in order, for the first three rows.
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
        // The third recorded state, after Preparing and Playing.
        assertEquals("Paused", states.get(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsAStreamsStatusAndAnAssetsTags() throws Exception {
        Audio272150 screen = open();
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio\n\nSong, with commas", text(dialog.findViewById(R.id.title_text)));
        // The whole status text, built from the served status page.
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
        // No album tag was added, so the album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // An asset shows its description as well as its tags.
        assertEquals("A recited sholawat", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void setsTheTrackAsRingtone() {
        // Rows are cleared and the provider registered before the screen opens, so the ringtone's
        // row is the first.
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio272150 screen = open();

        contextItem(screen, 1, 0);

        // The row carries the track's title, and its DATA path names a file that was actually
        // written.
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
        // The stream is shared with its own link, which differs from the download URL in REMOTE.
        assertEquals("Listening to Sholawat Radio http://127.0.0.1:8090/Audio272150/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysFromTheRowsMenu() {
        Audio272150 screen = open();

        contextItem(screen, 11, 1);

        // Both the cache record and the file on disk must exist.
        assertTrue(cache.getItem(REMOTE).cached);
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());
        // The current item keeps REMOTE as its uri even though, as isStreaming shows, it plays the
        // cached copy.
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Sholawat 2", text(screen.findViewById(R.id.track_title)));
    }

    private static Menu preparedMenu(Audio272150 screen) {
        // A PopupMenu gives a real, empty Menu to inflate the options menu into.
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

        // A second screen, bound to the same player service, must show the choices made on the
        // first.
        Menu menu = preparedMenu(open());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Repeat modes exclude each other: with all tracks checked, off is not.
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void isOpenedFromTheStartScreenAndUpReturnsThere() {
        assertEquals(Audio272150.class.getName(), fromStartScreen(Audio272150.class).getComponent().getClassName());

        Audio272150 screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts the start screen explicitly, by its component.
        assertEquals(new ComponentName(app, MivorioMainActivity.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // A page with no status fields; the dialog then shows only the stream's title.
        statusPage = "<html>not a status page</html>";
        Audio272150 screen = open();
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio", text(dialog.findViewById(R.id.title_text)));
        screen.removeDialog(2);

        // With the status path gone, the second dialog must still show the title and description,
        // without a new status page.
        server.removeContext("/7.html");
        dialog = trackInfo(screen, 2);
        assertEquals("Sholawat Radio", text(dialog.findViewById(R.id.title_text)));
        assertEquals("A live sholawat radio stream", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void cacheSyncForgetsMissingFilesAndRequeuesQueuedDownloads() throws Exception {
        Audio272150 screen = open();
        // Downloads the second track first, so the cache holds a record and a file for it.
        contextItem(screen, 11, 1);
        File file = new File(cache.getFilePath(REMOTE));
        // Leaves the cache record pointing at a file that no longer exists.
        assertTrue(file.delete());
        // Each change of the player's state runs the sync.
        contextItem(screen, 16, 1);
        // The sync must mark the item as not cached once it sees the file is missing.
        waitUntil(() -> !cache.getItem(REMOTE).cached, this::runServices);

        // Marked queued, the item must be downloaded again by the next sync, bringing the file
        // back.
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        contextItem(screen, 17, 1);
        waitUntil(() -> cache.getItem(REMOTE).cached, this::runServices);
        assertTrue(file.exists());
    }
}
