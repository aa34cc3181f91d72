/*
 * Value object for one playlist track that travels between screens and AudioService as a
 * Parcelable. Source decides where playback reads the file: AudioService opens ASSET items from
 * the app's assets and treats the others as paths or URLs. isSameTrack() compares only uri and
 * source, so items differing just in title or tags still match.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The uri is an asset path (relative to the playlist's folder) or a URL.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, named by the entries of the AudioNNNNNN_track_types arrays
	 * ("asset", "remote", "stream"). An empty type is taken from the file: a URL is REMOTE,
	 * anything else an ASSET.
	 */
	public enum Source {
		ASSET, REMOTE, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}

		static Source of(String type, String file) {
			if (type != null && type.trim().length() > 0) {
				// valueOf() throws IllegalArgumentException for a type that names no constant.
				// Locale.US keeps upper-casing independent of the device language, so " stream "
				// becomes STREAM.
				return valueOf(type.trim().toUpperCase(Locale.US));
			}
			// STREAM is never inferred. A file containing "://" gives REMOTE, while a relative
			// path such as songs/a.mp3, or a null file, gives ASSET.
			return (file != null && file.contains("://")) ? REMOTE : ASSET;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * @return   A placeholder item that is the same track as no other item.
	 */
	public static AudioItem empty() {
		// Its null uri makes isSameTrack() false against every item, another empty() included.
		return new AudioItem(null, null, null, Source.ASSET);
	}

	/**
	 * @return   True if the file is opened from the app's assets, at folder + "/" + uri.
	 */
	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * @return   True if the uri is a web link, which share texts append.
	 */
	public boolean isShareable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * @return   True if the track is a file on a server, which may be downloaded to the cache.
	 */
	public boolean isRemote() {
		return source == Source.REMOTE;
	}

	/**
	 * @return   True if other is the same track: same uri and same source.
	 */
	public boolean isSameTrack(AudioItem other) {
		// A null uri on this item never matches, even when other's uri is null too.
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	/**
	 * @return   True if both items are given and are the same track.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// source is written by name and must not be null, or name() throws. createFromParcel()
		// reads the fields back in exactly this order.
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads come out as uri, title
			// and description, matching writeToParcel().
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
