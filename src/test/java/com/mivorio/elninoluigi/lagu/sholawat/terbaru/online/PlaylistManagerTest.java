/*
 * Runs the Audio272170_PlaylistManager service under Robolectric and checks the broadcasts it
 * sends back for expand, save, load and cancel actions. All action and broadcast names are built
 * from getActionPrefix. setUp listens for five broadcast names and records each as its name after
 * the prefix, plus the status extra if present. send clears the record and starts the service with
 * a file name, a maximum age and the four track resource arrays. It then polls until the expected
 * number of replies arrives, sleeping between looper idles so work on other threads has time to
 * post its replies.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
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

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Example: the action PREFIX + "broadcast.PLAYLIST_LOADED" is recorded as
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = Audio272170_PlaylistManager.getActionPrefix();

    private final List<String> replies = new ArrayList<>();
    private Application app;
    private ServiceController<Audio272170_PlaylistManager> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio272170_PlaylistManager.EXTRA_STATUS);
                // Example: PLAYLIST_NOT_LOADED with status STALE is recorded as
                // "broadcast.PLAYLIST_NOT_LOADED STALE"; a reply without a status gets no trailing
                // space.
                replies.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        controller = Robolectric.buildService(Audio272170_PlaylistManager.class).create();
    }

    private List<String> send(String action, String filename, long maxAge, int replyCount) throws InterruptedException {
        replies.clear();
        Intent intent = new Intent(PREFIX + action, null, app, Audio272170_PlaylistManager.class);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio272170_track_files);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio272170_track_titles);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio272170_track_descriptions);
        intent.putExtra(Audio272170_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio272170_track_types);
        controller.withIntent(intent).startCommand(0, 1);
        // At most 500 rounds of 10 ms, about five seconds, and it stops early once replyCount
        // replies are in. With replyCount 0 it returns at once without idling the looper, so
        // replies queued by that action wait for the next send.
        for (int i = 0; i < 500 && replies.size() < replyCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A copy is returned because the next send clears the shared list.
        return new ArrayList<>(replies);
    }

    @Test
    public void expandSavesAndLoadGivesThePlaylistBack() throws Exception {
        // The player service is created first so that it exists to receive the expanded playlist,
        // as the size assert below checks.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The current playlist is static and shared between tests, so each test sets it first;
        // here it is an empty playlist that the expand fills from the resource arrays.
        Audio272170_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio272170", "Sholawat").build());
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"),
                send("action.EXPAND", "Audio272170_playlist.json", 0, 2));
        // The player gets the expanded playlist, not the empty one that it grew from.
        assertEquals(Audio272170_PlaylistManager.getCurrentPlaylist().size(), audio.get().getPlaylist().size());
        // Destroying the player and clearing the current playlist makes the next load read the
        // saved file rather than reuse what is in memory.
        audio.destroy();
        Audio272170_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is one day; the file was just written, so it is fresh and loads.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), send("action.LOAD", "Audio272170_playlist.json", 86400000L, 1));
        Playlist loaded = Audio272170_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio272170", loaded.id);
        assertEquals("http://127.0.0.1:8090/Audio272170/sholawat2.mp3", loaded.getUri(1));
        assertEquals(PlaylistStatus.FRESH, Audio272170_PlaylistManager.readStatus(app));

        // Waiting 5 ms makes the file older than the 1 ms maximum age below, so that load reports
        // STALE and does not load.
        Thread.sleep(5);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), send("action.LOAD", "Audio272170_playlist.json", 1, 1));
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnly() throws Exception {
        Audio272170_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio272170", "Sholawat").build());
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, Audio272170_PlaylistManager.class)).startCommand(0, 1);
        // With replyCount 0 this returns without idling, so the expand's reply stays queued. The
        // next send clears the list before idling, and the reply then lands in that send's list,
        // ahead of PLAYLIST_SAVED.
        send("action.EXPAND", "Audio272170_playlist.json", 0, 0);

        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.PLAYLIST_SAVED"),
                send("action.SAVE", "Audio272170_playlist.json", 0, 2));
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadingError() throws Exception {
        // Writes non-JSON text into the app's private file of that name, the file that load reads.
        try (OutputStream out = app.openFileOutput("Audio272170_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), send("action.LOAD", "Audio272170_playlist.json", 0, 1));
        // The failure is also stored, so readStatus reports it after the broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio272170_PlaylistManager.readStatus(app));
    }
}
