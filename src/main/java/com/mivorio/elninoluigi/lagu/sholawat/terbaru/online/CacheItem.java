/*
 * Holds one track's cache record as plain public fields, with empty() for unknown URLs and copy()
 * for a detached snapshot.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * What the cache knows of one track: its state, whether a downloaded copy is kept, the copy's
 * file name in the cache directory, and the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String filename = "";
    public int progress;

    /**
     * The item of an unknown URL: NONE, not cached, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies each field into a new item, so a caller can change the copy without changing the
     * record the cache keeps.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.filename = filename;
        item.progress = progress;
        return item;
    }
}
