/*
 * Collects four MediaMetadataRetriever tags as non-null strings, so callers test isEmpty instead
 * of checking for null.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or an asset. A missing tag is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source; each absent key comes back null and is
        // stored as empty.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    public boolean isEmpty() {
        // True only when all four tags are empty, so a file with just a year still counts as
        // tagged.
        return title.isEmpty() && artist.isEmpty() && album.isEmpty() && year.isEmpty();
    }
}
