/*
 * Checks Playlist on its own: the two failure kinds of its loader, how advance and previous move
 * the current index under each repeat mode, and that shuffle keeps the current track current.
 * threeTracks builds a fixed playlist of one asset track, one remote file and one stream.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist threeTracks() {
		return new Playlist.PlaylistBuilder("Audio272170/playlist_755236_647135_272170", "Sholawat")
				.addTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
						new String[] {"A", "B", "Live"}, new String[] {"first", "second", "radio"},
						new String[] {"asset", "remote", "stream"})
				.build();
	}

	@Test
	public void aMissingFileIsNotFoundAndAMalformedOneAnError() throws Exception {
		// A missing file makes load throw FileNotFoundException. Malformed content is instead
		// absorbed by load, flagged by hasError, and leaves getPlaylist returning null.
		assertThrows(FileNotFoundException.class,
				() -> new Playlist.PlaylistLoader().load(context, "Audio272105_playlist.json"));

		FileOutputStream out = context.openFileOutput("Audio272105_playlist.json", Context.MODE_PRIVATE);
		// A JSON array that is opened but never closed, so parsing fails partway.
		out.write("{\"tracks\": [".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio272105_playlist.json");
		assertTrue(loader.hasError());
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = threeTracks();
		// Trace: a new playlist is at 0 after one manual advance. With its built-in repeat mode,
		// advancing from the last index 2 stays at 2. ALL_TRACKS wraps 2 to 0, and previous wraps
		// 0 back to 2. With OFF, previous at 0 stays at 0.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrentAndTheSamePlaylist() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		// Twenty rounds because shuffle is random; each round the item at the current index must
		// still be the same track as before.
		for (int i = 0; i < 20; i++) {
			playlist.shuffle();
			assertTrue(AudioItem.isSameTrack(current, playlist.getCurrentItem()));
		}
		assertEquals(3, playlist.size());
		// After shuffling, the track count is unchanged and the current index still points at a
		// playable track.
		assertTrue(playlist.isPlayable(playlist.getCurrentIndex()));
	}
}
