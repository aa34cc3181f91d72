/*
 * Robolectric tests for the Audio272191 screen, run against a local HTTP server that answers
 * stream status lookups, with MediaPlayer shadows that know the length of the asset, remote and
 * stream sources. Each test starts from a screen built by open(). Row actions go through the
 * screen's context item handler. runServices() must follow each action so that the audio service,
 * the cache service and the playlist manager finish their queued work before the asserts. Track
 * info dialogs are read through ShadowDialog, and where the lookup finishes later the test polls
 * with waitUntil.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class Audio272191Test {

    /**
     * Prefix of the remote and stream uris that setUp registers with the player shadow and that
     * the play test asserts after a tap, so it must match the playlist's own uris.
     */
    private static final String BASE = "http://127.0.0.1:8090/Audio272191/";

    private HttpServer server;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio272191 screen;
    private ActivityController<Audio272191> screenController;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so the status page can already be fetched when the screen
        // asks; tearDown stops it. The supplier gives STATUS_PAGE for every request.
        server = serve(null, () -> STATUS_PAGE);

        app = RuntimeEnvironment.getApplication();
        // Every descriptor (the asset track) is one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", BASE + "sholawat2.mp3", BASE + "stream"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The playlist manager keeps its current playlist statically, so it is cleared here or one
        // test's list would carry into the next.
        Audio272191_PlaylistManager.setCurrentPlaylist(null);

        // Both services are made before the screen opens, so runServices drives the same instances
        // the tests assert on.
        cache = bindable(AudioCacheService.class, null).get();
        audio = bindable(AudioService.class, null).get();
        screenController = open();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The descriptor transform is static, so it is reset for the next test.
        DataSource.reset();
    }

    /** Opens the screen as the start screen does, and runs the services it starts. */
    private ActivityController<Audio272191> open() {
        ActivityController<Audio272191> controller = Robolectric.buildActivity(Audio272191.class,
                fromStartScreen(Audio272191.class)).setup();
        screen = controller.get();
        // Opening the screen queues service work, so every test begins with the playlist already
        // listed.
        runServices();
        return controller;
    }

    private void runServices() {
        AudioScreenTestSupport.runServices(audio, cache, Audio272191_PlaylistManager.class);
    }

    private String rowTitle(int position) {
        return ((TextView) row(screen, position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private void choose(int group, int position) {
        // The group picks the action and the position picks the row; runServices then finishes
        // whatever service work the action queued.
        screen.onContextItemSelected(menuItem(group, position));
        runServices();
    }

    /** Asks for the row's track info, as its context menu item does. */
    private void trackInfo(int position) {
        choose(6, position);
    }

    /**
     * Returns null while no dialog is showing, so waitUntil can poll it until the track info
     * dialog appears with the asked view.
     */
    private static TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    @Test
    public void listsThePlaylistsTitlesAndATapPlays() {
        assertEquals("Sholawat 1", rowTitle(0));
        assertEquals("Sholawat 2", rowTitle(1));
        assertEquals("Sholawat Radio", rowTitle(2));
        // a remote row offers track info, play this track and play from here: no download entries
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 1).createContextMenu(menu);
        assertEquals(3, menu.size());

        row(screen, 1).performClick();
        runServices();

        assertTrue(audio.isPlaying());
        assertEquals(BASE + "sholawat2.mp3", audio.getCurrentItem().uri);
        assertEquals("Sholawat 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the playback notification opens this screen
        Intent tap = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio272191.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Up goes to the start screen, seen as the next activity the screen started.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MivorioMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        // Row 2 is the stream, whose lookup fetches the status page from the server, so the dialog
        // appears only after waitUntil.
        trackInfo(2);
        waitUntil(() -> infoText(R.id.shoutcast_text) != null);

        // The title joins the row's title and the song from the status page with a blank line
        // between them.
        assertEquals("Sholawat Radio\n\nSong, with commas", infoText(R.id.title_text).getText().toString());
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("Peak listeners: 5"));
        assertEquals("A live sholawat stream", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void aFailedLookupShowsTheToastThenTheStreamShowsItsItemAlone() throws Exception {
        // Without this context the status request fails, which the screen reports with a toast.
        server.removeContext("/7.html");
        trackInfo(2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // This second request is read without waiting, so the dialog must show at once with only
        // the item's title and its status view hidden.
        trackInfo(2);
        assertEquals("Sholawat Radio", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        // The tags go on the "asset" data source because the transform sends the asset track's
        // descriptor there.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        trackInfo(0);
        waitUntil(() -> infoText(R.id.artist_text) != null);

        assertEquals("Sabyan", infoText(R.id.artist_text).getText().toString());
        assertEquals("2018", infoText(R.id.year_text).getText().toString());
        // No album tag was given, so the album view is hidden.
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
    }

    @Test
    public void reopenedScreenLoadsTheSavedPlaylistAndFollowsThePlayback() {
        // The stream row is played, then the screen is torn down completely; the new screen from
        // open() must show the saved list and the track the service is still playing.
        choose(PlaylistAdapter.PLAY_THIS_TRACK, 2);
        screenController.pause().stop().destroy();

        open();
        assertEquals("Sholawat Radio", rowTitle(2));
        assertEquals("Sholawat Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Pausing from the new screen proves it controls the same service.
        screen.findViewById(R.id.pause).performClick();
        runServices();

        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
