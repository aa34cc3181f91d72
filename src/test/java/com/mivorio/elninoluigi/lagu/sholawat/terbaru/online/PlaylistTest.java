package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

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

	/** A context whose string arrays 1 to 4 are files, titles, descriptions and types. */
	private Context withArrays(final String[]... arrays) {
		Resources base = context.getResources();
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
		return new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void builtFromResourceArraysHasTheTracksInOrder() {
		Context screen = withArrays(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		builder.folder = "Audio271952/playlist_755236_647135_271952";
		Playlist playlist = builder.withResources(screen, 1, 2, 3, 4).build();

		assertEquals(3, playlist.size());
		assertEquals("c.mp3", playlist.getUri(2));
		assertEquals("B", playlist.getItem(1).title);
		assertEquals(builder.folder, playlist.id);
		assertFalse(Playlist.isExpandable(screen, 4, 1));
		assertTrue(Playlist.isExpandable(withArrays(new String[] {"a.mp3", "http://127.0.0.1/b.mp3"}, null, null,
				new String[] {"", ""}), 4, 1));
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() throws Exception {
		Playlist saved = threeTracks();
		saved.setCurrentIndex(1);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.ownerClass = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170";
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "Audio272170_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio272170_playlist.json");
		Playlist loaded = loader.getPlaylist(context);

		assertFalse(loader.hasError());
		assertTrue(loader.timestamp >= before);
		assertTrue(loaded.matches(saved));
		assertEquals(saved.folder, loaded.folder);
		assertEquals(saved.ownerClass, loaded.ownerClass);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
		assertEquals("radio", loaded.getItem(2).description);
		assertTrue(loaded.getItem(2).source.isStream());
		assertTrue(loaded.getItem(0).isAsset());
	}

	@Test
	public void aMissingFileIsNotFoundAndAMalformedOneAnError() throws Exception {
		assertThrows(FileNotFoundException.class,
				() -> new Playlist.PlaylistLoader().load(context, "Audio272105_playlist.json"));

		FileOutputStream out = context.openFileOutput("Audio272105_playlist.json", Context.MODE_PRIVATE);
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
		for (int i = 0; i < 20; i++) {
			playlist.shuffle();
			assertTrue(AudioItem.isSameTrack(current, playlist.getCurrentItem()));
		}
		assertEquals(3, playlist.size());
		assertTrue(playlist.isPlayable(playlist.getCurrentIndex()));
	}
}
