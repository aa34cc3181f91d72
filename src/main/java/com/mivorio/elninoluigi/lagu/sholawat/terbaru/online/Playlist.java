/*
 * Models a playlist as a list of AudioItems plus a current index that advance(), previous(),
 * setCurrentIndex() and shuffle() move, keeping it in range or at -1. PlaylistBuilder gathers
 * tracks from parallel string arrays and can be cancelled from another thread before build()
 * copies them into a Playlist. PlaylistLoader writes every field and track to a private JSON file
 * and reads them back into a new Playlist. It tracks its progress in a volatile state that another
 * thread may set to CANCELLED.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes, and the state
 * of the player on it. Built from the resource arrays by a PlaylistBuilder, and saved to and loaded
 * from a JSON file by a PlaylistLoader.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { MANUAL }
	public enum PlaylistSource { AUTOMATIC }

	/** The random source of shuffle(), made by prepare(). */
	private static Random random;

	/** The playlist's id; also its asset folder unless the folder is set apart. */
	public String id;
	public String title;
	/** The asset folder: asset tracks are opened at folder + "/" + uri. */
	public String folder;
	/** The class name of the screen that owns the playlist. */
	public String ownerClass;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** State of the player on this playlist; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Held as given to the constructor, not copied; shuffle() reorders it in place and
	 * PlaylistLoader.save() reads it directly.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; every method that sets it leaves either a valid index or -1.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Makes the shared random source that shuffle() uses, if there is none yet.
	 */
	public static synchronized void prepare() {
		// Makes one Random on the first call only; later calls keep it, so its sequence continues
		// across shuffles.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * @param context    Gives the resources.
	 * @param typesRes   The track types array.
	 * @param filesRes   The track files array.
	 * @return           True if a track is not an asset of the app, so the playlist is expanded and
	 *                   saved by a PlaylistManager rather than built on the spot.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			// A files entry beyond the end of the types array is checked with a null type. The
			// first non-asset track settles the answer; an empty files array gives false.
			if (AudioItem.Source.of(i < types.length ? types[i] : null, files[i]) != AudioItem.Source.ASSET) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		// Negative indexes, including the -1 of no current track, are invalid.
		return index >= 0 && index < items.size();
	}

	/**
	 * @return   The item at index, or null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return   The uri of the item at index, or null for an invalid index.
	 */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * @return   The current index, -1 when there is none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @param index   The new current index. An invalid index leaves no current item (-1).
	 */
	public void setCurrentIndex(int index) {
		// For a list of 3, setCurrentIndex(3) and setCurrentIndex(-5) both leave -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * @return   True if index is the current track, the one the player may pause, stop or restart.
	 */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameTrack(), not by reference, and returns the first match.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so the result is -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. At the end it wraps to the first with ALL_TRACKS, and otherwise
	 * stays on the last. Shuffling is in the order itself (see shuffle()).
	 *
	 * @param reason   Why the playlist advances; MANUAL is a user's request.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		// From -1 the next index is 0, so advancing with no current track starts at the first.
		// With 3 tracks at index 2 it stays at 2 unless the mode is ALL_TRACKS, which gives 0;
		// ONE_TRACK also moves on here.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the previous track. At the first it wraps to the last with ALL_TRACKS, and otherwise
	 * stays on the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// From -1 this goes to the last track with ALL_TRACKS and to 0 otherwise, so previous() on
		// a non-empty list always ends on a valid index.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * Puts the tracks in a new random order. The current track stays current at its new index.
	 */
	public void shuffle() {
		// Makes sure the random source exists, so shuffle() also works before any call to
		// prepare().
		prepare();
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			// The item saved before the shuffle is looked up again with List.indexOf(); with no
			// current item the index stays -1.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * @return   True if other is the same playlist, by its id.
	 */
	public boolean isSameAs(Playlist other) {
		// Two playlists whose ids are both null are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return   True if other is this playlist or the same playlist with the same tracks in the same
	 *           order, so an index into one points at the same track in the other.
	 */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		// A different size or id ends the check before any item is compared.
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Track order matters: the same tracks in another order, as after shuffle(), do not
			// match.
			if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a Playlist: in the screens from a Context and the resource arrays, in the
	 * PlaylistManagers from an id and title and the arrays read on their worker thread. A cancel()
	 * from another thread stops addTracks() and makes build() return null.
	 */
	public static class PlaylistBuilder {
		/** The asset folder, and the id when no id is given. */
		public String folder;
		public String id;
		public String title;
		public String ownerClass;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel() on one thread is seen by addTracks() and build() on another,
		 * and the state queries read fresh values.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel string arrays.
		 */
		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per file; a title, description or type missing from a shorter array is
		 * null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays true after the loop, so isPending() is false from the first call on.
			started = true;
			running = true;
			// cancelled is checked before each track, so a cancel() partway through stops adding
			// and keeps the tracks added so far.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Source.of(at(types, i), files[i])));
			}
			running = false;
			return this;
		}

		private static String at(String[] array, int i) {
			// A null or short array yields null instead of throwing.
			return array != null && i < array.length ? array[i] : null;
		}

		/**
		 * @return   The playlist, or null if the builder was cancelled.
		 */
		public Playlist build() {
			// Once cancel() has been called, build() returns null however many tracks were added.
			if (cancelled) {
				return null;
			}
			// The list is copied, so tracks added to the builder later do not reach this playlist.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			// Each of id and folder falls back to the other: a builder with folder "Html93091" and
			// no id gives both fields "Html93091"; if both are null, both stay null.
			playlist.id = id != null ? id : folder;
			playlist.folder = folder != null ? folder : id;
			playlist.title = title;
			playlist.ownerClass = ownerClass;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** @return   True before tracks are added. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		/** @return   True while tracks are added. */
		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a Playlist to a JSON file in the app's files and loads it back. A load checks state
	 * while it reads, so setting it to State.CANCELLED from another thread stops the load.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * PENDING until the first load() or save(); an exception from opening, reading or writing
		 * the file leaves it RUNNING.
		 */
		public volatile State state = State.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** @return   True if the file could be read but not understood. */
		public boolean hasError() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * Reads the playlist and its timestamp from the file.
		 *
		 * @throws java.io.FileNotFoundException   If there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// A cancel returns at once, leaving the state CANCELLED and any earlier
					// playlist untouched.
					if (state == State.CANCELLED) {
						return;
					}
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			try {
				// A file that is not valid JSON, lacks a required key such as tracks, a track's
				// source, repeatMode, currentIndex or timestamp, or names an unknown enum constant
				// throws here or below, and ends in FAILED with the playlist left as it was.
				JSONObject json = new JSONObject(text.toString());
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
							string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
					item.album = string(track, "album");
					item.artist = string(track, "artist");
					item.year = string(track, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = string(json, "id");
				loaded.title = string(json, "title");
				loaded.folder = string(json, "folder");
				loaded.ownerClass = string(json, "ownerClass");
				loaded.author = string(json, "author");
				loaded.description = string(json, "description");
				loaded.imageUrl = string(json, "imageUrl");
				loaded.link = string(json, "link");
				// The source key is optional, because save() writes null for a missing source and
				// org.json drops keys put with a null value.
				if (!json.isNull("source")) {
					loaded.source = PlaylistSource.valueOf(json.getString("source"));
				}
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
				// A saved index beyond the loaded tracks becomes -1 through setCurrentIndex().
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				return;
			}
			state = State.DONE;
		}

		/**
		 * @return   The playlist that load() read, or null if it read none.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		private static String string(JSONObject json, String name) throws JSONException {
			// Absent keys and JSON null both read as null, which covers the fields save() put with
			// a null value.
			return json.isNull(name) ? null : json.getString(name);
		}

		/**
		 * Writes the playlist given to the constructor, with the time of the save.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// The save time is taken first, so timestamp is set even if writing then fails.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray tracks = new JSONArray();
				// Needs a playlist from the PlaylistLoader(Playlist) constructor; tracks are
				// written in their current order, so a shuffled order is saved as it stands.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("ownerClass", playlist.ownerClass).put("author", playlist.author)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("link", playlist.link)
						.put("source", playlist.source != null ? playlist.source.name() : null)
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("playbackState", playlist.playbackState.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
			} catch (JSONException e) {
				state = State.FAILED;
				// A JSON failure leaves state FAILED and reaches the caller as an IOException,
				// before any file is opened.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = State.DONE;
		}
	}
}
