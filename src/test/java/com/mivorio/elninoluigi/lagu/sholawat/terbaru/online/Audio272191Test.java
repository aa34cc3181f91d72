package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio272191Test {

    private static final String BASE = "http://127.0.0.1:8090/Audio272191/";

    private HttpServer server;
    private Application app;
    private AudioService audio;
    private Audio272191 screen;
    private ActivityController<Audio272191> screenController;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>1,1,5,100,2,128,Song, with commas</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Every descriptor (the asset track) is one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", BASE + "sholawat2.mp3", BASE + "stream"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(500, 0));
        Audio272191_PlaylistManager.setCurrentPlaylist(null);

        bindable(AudioCacheService.class);
        audio = bindable(AudioService.class).get();
        screenController = open();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /** Creates the service and hands it to whoever binds it. */
    private <S extends android.app.Service> ServiceController<S> bindable(Class<S> type) {
        ServiceController<S> controller = Robolectric.buildService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), new ServiceBinder<>(controller.get()));
        return controller.create();
    }

    /** Opens the screen as the start screen does, and runs the services it starts. */
    private ActivityController<Audio272191> open() {
        MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
        int row = java.util.Arrays.asList(main.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(Audio272191.class.getName());
        ((ListView) main.findViewById(R.id.screens)).performItemClick(null, row, row);
        ActivityController<Audio272191> controller = Robolectric.buildActivity(Audio272191.class,
                shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
        return controller;
    }

    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildService(Audio272191_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
    }

    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    /** Asks for the row's track info, as its context menu item does. */
    private void trackInfo(int position) {
        choose(6, position);
    }

    private static TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    @Test
    public void listsThePlaylistsTitlesAndATapPlays() {
        assertEquals("Sholawat 1", rowTitle(0));
        assertEquals("Sholawat 2", rowTitle(1));
        assertEquals("Sholawat Radio", rowTitle(2));

        row(1).performClick();
        runServices();

        assertTrue(audio.isPlaying());
        assertEquals(BASE + "sholawat2.mp3", audio.getCurrentItem().uri);
        assertEquals("Sholawat 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the playback notification opens this screen
        Intent tap = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio272191.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MivorioMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        trackInfo(2);
        waitUntil(() -> infoText(R.id.shoutcast_text) != null);

        assertEquals("Sholawat Radio\n\nSong, with commas", infoText(R.id.title_text).getText().toString());
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("Peak listeners: 5"));
        assertEquals("A live sholawat stream", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void aFailedLookupShowsTheToastThenTheStreamShowsItsItemAlone() throws Exception {
        server.removeContext("/7.html");
        trackInfo(2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        trackInfo(2);
        assertEquals("Sholawat Radio", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        trackInfo(0);
        waitUntil(() -> infoText(R.id.artist_text) != null);

        assertEquals("Sabyan", infoText(R.id.artist_text).getText().toString());
        assertEquals("2018", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
    }

    @Test
    public void reopenedScreenLoadsTheSavedPlaylistAndFollowsThePlayback() {
        choose(PlaylistAdapter.PLAY_THIS_TRACK, 2);
        screenController.pause().stop().destroy();

        open();
        assertEquals("Sholawat Radio", rowTitle(2));
        assertEquals("Sholawat Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        runServices();

        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
