/*
 * Drives AudioService under Robolectric by sending its play, pause, next, previous and stop
 * actions as start commands, then checks its state getters and the sequence of state broadcasts it
 * sent. setUp registers media info for both URIs with the shadow player and listens for state
 * broadcasts on the local broadcast manager. It then creates the service and hands it a two-track
 * playlist. send delivers one action and then runs the main looper, so broadcasts and player
 * callbacks queued by that action have happened before the asserts.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String[] URIS = {"http://127.0.0.1/first.mp3", "http://127.0.0.1/second.mp3"};
    private static final String[] TITLES = {"First", "Second"};

    private final List<String> states = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each URI gets a 60000 ms duration and a 0 ms preparation delay, so the shadow player
        // knows both sources and can prepare them without waiting.
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // IntentFilter matching requires every category of the broadcast intent to be in the
        // filter, so DEFAULT is listed to let the state broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each state is kept with the title the service shows at that moment, as the screens read it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This reads the service field at delivery time; the field is set after the
                // receiver is registered, but broadcasts arrive only when send idles the looper,
                // by which point the field is set. Example entry: PAUSED state with title First
                // gives "Paused First".
                states.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))
                        + " " + service.getTrackTitle());
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = new Playlist.PlaylistBuilder("Audio271952", "Sholawat")
                .addTracks(URIS, TITLES, new String[2], new String[] {"remote", "remote"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        // Calls onStartCommand with this intent, flags 0 and start id 1; the same id is reused for
        // every action.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseNextAndPreviousChangeStateAndTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());

        // After a pause, next moves to index 1 and plays it; the expected list shows every play
        // goes Preparing then Playing, while pause adds only Paused.
        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing First", "Playing First", "Paused First", "Preparing Second",
                "Playing Second", "Preparing First", "Playing First"), states);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // After stop, the position getter returns -1 rather than the last playback position.
        assertEquals(-1, service.getPosition());
    }
}
