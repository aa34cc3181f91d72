/*
 * Robolectric tests for the Audio272198 screen, covering playback, the track info dialog,
 * ringtones, sharing, download-and-play, shuffle and repeat settings, and recreation during a
 * lookup. setUp clears the static playlist and cache map, records player states, builds the cache
 * and audio services through controllers and opens the screen. tearDown destroys all of these in
 * reverse order. Context menu entries are chosen by title: choose() lets the row's view holder
 * fill a proxy menu and then selects the matching item. Each action is followed by runServices(),
 * which here also runs the downloader and the ringtone service.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio272198Test {

    private static final String BASE = "http://127.0.0.1:8090/Audio272198/";
    private List<String> states;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> audioController;
    private AudioCacheService cache;
    private AudioService audio;
    private Audio272198 screen;
    private ActivityController<Audio272198> screenController;

    @Before
    public void setUp() throws Exception {
        // Passes the remote track's path so download-and-play can fetch sholawat2.mp3 from the
        // local server; every status request gets STATUS_PAGE.
        server = serve("/Audio272198/sholawat2.mp3", () -> STATUS_PAGE);

        app = RuntimeEnvironment.getApplication();
        // External storage counts as mounted, which the download and ringtone paths use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every descriptor (the asset track) is one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", BASE + "sholawat2.mp3", BASE + "stream"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The managers' and caches' static state outlives a test.
        Audio272198_PlaylistManager.setCurrentPlaylist(null);
        // A null map empties the cache index kept under this name, so a track cached in one test
        // is not found cached in the next.
        AudioCacheService.putMap("audio_cache.dat", null);
        // The list gathers the player's state names in the order they occur; the playback test
        // asserts on it.
        states = recordStates();

        cacheController = bindable(AudioCacheService.class, null);
        cache = cacheController.get();
        audioController = bindable(AudioService.class, START);
        audio = audioController.get();
        screenController = open();
    }

    @After
    public void tearDown() {
        // The screen goes first, then the services it uses, then the server.
        screenController.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        server.stop(0);
        DataSource.reset();
    }

    /** Opens the screen and runs the services it starts until all is done. */
    private ActivityController<Audio272198> open() {
        ActivityController<Audio272198> controller = Robolectric.buildActivity(Audio272198.class,
                new Intent(app, Audio272198.class)).setup();
        screen = controller.get();
        runServices();
        return controller;
    }

    private void runServices() {
        // Besides the services and the playlist manager, the downloader and the ringtone service
        // run here, so those actions finish inside one call.
        AudioScreenTestSupport.runServices(audio, cache, Audio272198_PlaylistManager.class, FileDownloader.class,
                SetRingtoneService.class);
    }

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    /** Builds the row's context menu as the list does and chooses the entry with the given title. */
    private void choose(int position, int titleRes) {
        List<MenuItem> items = new ArrayList<>();
        // The proxy plays the part of a ContextMenu. Only the four-argument add(group, id, order,
        // titleRes) is recorded, as a RoboMenuItem with that group, id and resolved title, and
        // every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(screen.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    return null;
                });
        // The row's view holder is its context menu listener, so its own onCreateContextMenu fills
        // the proxy with just the entries it offers for that row.
        View row = row(screen, position);
        ((View.OnCreateContextMenuListener) ((RecyclerView) row.getParent()).getChildViewHolder(row))
                .onCreateContextMenu(menu, row, null);
        // Every item whose title matches is selected; if the row does not offer the entry, nothing
        // is chosen.
        for (MenuItem item : items)
            if (item.getTitle().equals(screen.getString(titleRes)))
                screen.onContextItemSelected(item);
        runServices();
    }

    private TextView infoText(int id) {
        // Searches the latest dialog's whole window, so views inside an AlertDialog's custom
        // layout are found too.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void listsTracksPlaysATappedOneAndPauses() {
        assertEquals("Sholawat 1", ((TextView) row(screen, 0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Sholawat Radio", ((TextView) row(screen, 2).findViewById(R.id.audio_row_title)).getText().toString());
        row(screen, 1).performClick();
        runServices();
        // The tapped remote track goes from Preparing to Playing with no other state between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Sholawat 2", text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pausing must swap the buttons: play shown and pause gone.
        screen.findViewById(R.id.pause).performClick();
        runServices();

        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        choose(2, R.string.audio_context_menu_track_info);
        // The stream's info appears as an AlertDialog only once the status lookup returns.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals("Sholawat Radio\n\nSong, with commas", infoText(R.id.title_text).getText().toString());
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("Peak listeners: 5"));

        // Tags are added only after the stream's dialog, on the data source that the asset's
        // descriptor maps to.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Robolectric prepares a managed dialog only when it is created, so the shown one is removed.
        screen.removeDialog(2);
        // Row 0 is the asset; the wait holds until its artist view shows the added tag, since the
        // lookup runs off the main thread.
        choose(0, R.string.audio_context_menu_track_info);
        waitUntil(() -> infoText(R.id.artist_text) != null && "Sabyan".equals(infoText(R.id.artist_text).getText().toString()));

        assertEquals("Sholawat 1", infoText(R.id.title_text).getText().toString());
        assertEquals("2018", infoText(R.id.year_text).getText().toString());
        // No album tag was given, so the album view is hidden.
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
        assertEquals("A recited sholawat", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void ringtoneIsSetToTheTrack() {
        // rows is static, so it is emptied before the provider is registered under the media
        // authority.
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Both permissions are granted so the ringtone action gets past its permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(0, R.string.audio_context_menu_ringtone);

        assertEquals("Sholawat 1", MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        // The default ringtone uri must end in id 1, the first row the provider stored.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsTheTrack() {
        choose(1, R.string.audio_context_menu_share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is "Listening to", the title and the track's uri.
        assertEquals("Listening to Sholawat 2 " + BASE + "sholawat2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesThenPlaysTheTrack() {
        String uri = BASE + "sholawat2.mp3";
        // The copy's path is built the way the cache names files, so the player shadow can be
        // given its media before download-and-play plays it.
        String path = new File(cache.cacheMap.getDirectory(), cache.cacheMap.makeFilename(uri)).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));

        choose(1, R.string.audio_context_menu_download_and_play);

        assertTrue(cache.isInCache(uri));
        assertTrue(new File(path).exists());
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        // Playback must come from the local copy, not the stream.
        assertTrue(!audio.isStreaming());
    }

    private Menu optionsMenu(Audio272198 activity) {
        // A PopupMenu supplies a real menu to inflate into; onPrepareOptionsMenu then marks the
        // items for the current shuffle and repeat modes.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenOpenedAgain() {
        // Each selection takes its item from a fresh menu. The screen is then destroyed, so open()
        // must bring back the modes from where they were kept.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_all));
        screenController.pause().stop().destroy();

        screenController = open();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The service holds the same modes as the menu shows.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        // Each click moves the repeat mode one step: off to one track, to all tracks, then back to
        // off with a toast.
        View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamsAreNeitherRingtonesNorDownloads() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // On the stream row the ringtone entry only gives this toast.
        choose(2, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());

        // Download-and-play is sent directly by group here, because choose finds entries only by
        // title among those the row offers; the stream must still not be tracked by the cache.
        screen.onContextItemSelected(menuItem(PlaylistAdapter.DOWNLOAD_AND_PLAY, 2));
        runServices();
        assertTrue(!cache.isTracked(BASE + "stream"));
    }

    @Test
    public void recreatedDuringAnAssetLookupBeforeItsPlaylistIsBackTheScreenEndsTheLookup() {
        // The paused executor holds the async lookup, so the screen can be recreated before the
        // lookup runs.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        choose(0, R.string.audio_context_menu_track_info);

        // The recreated screen starts before its playlist is back; the held lookup must finish
        // against it.
        screen = screenController.recreate().get();
        // Android prepares the restored spinner again; Robolectric keeps no managed dialog across a recreation.
        screen.onPrepareDialog(3, ShadowDialog.getLatestDialog());
        // The lookup runs only now, and runServices brings the playlist back; the dialog must then
        // show the asset's title and description.
        lookups.runAll();
        runServices();

        assertEquals("Sholawat 1", infoText(R.id.title_text).getText().toString());
        assertEquals("A recited sholawat", infoText(R.id.description_text).getText().toString());
    }
}
