/*
 * Thread-safe table from track URL to CacheItem that backs the audio cache. Writers go through
 * entry(), which creates a blank CacheItem on first use, so any setter also adds the URL. Readers
 * get copies, and a URL never seen reads as CacheItem.empty() without being added. setStatus()
 * reports only real changes and calls the listener outside the lock. File paths are built under
 * the app's external music folder from names that makeFilename() derives.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL. Screens write to it from background
 * tasks and the service from the main thread, so every access holds the map's lock; getItem()
 * hands out a copy.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map yet" until AudioCacheService.onCreate() makes its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when the map has deleted a cached file, with the entry's URL and the file's path.
     */
    public interface DeleteListener {
        void onDeleted(String fromUrl, String path, boolean success);
    }

    /**
     * Volatile because they are set and read without the map's lock; setStatus() reads the
     * listener once into a local.
     */
    public volatile CacheBinding.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the map's lock: every setter is synchronized or wraps the call in
     * synchronized(this).
     */
    private CacheItem entry(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUrl, item);
        }
        return item;
    }

    public synchronized void setProgress(String fromUrl, int progress) {
        entry(fromUrl).progress = progress;
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setStatus(String fromUrl, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(fromUrl);
            // The same state again returns early, so repeated updates fire no callback, though
            // entry() has already created the entry.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // The listener runs after the lock is released, so other threads are not held up while it
        // works.
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUrl, status);
        }
    }

    public synchronized void setCached(String fromUrl, boolean cached) {
        entry(fromUrl).cached = cached;
    }

    public synchronized void setFilename(String fromUrl, String filename) {
        entry(fromUrl).filename = filename;
    }

    public synchronized CacheItem getItem(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        // An unknown URL gives a fresh empty item, never null, and leaves the map unchanged.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    public synchronized boolean isCached(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        return (item != null) && item.cached;
    }

    public CacheItem.CacheState getStatus(String fromUrl) {
        return getItem(fromUrl).state;
    }

    /**
     * Takes a track URL, or the bare file name that the screens read from CacheItem.filename.
     * Gives "" when the entry has no file name.
     */
    public String getFilePath(String key) {
        // Example: a URL the map holds returns the music folder joined with its stored file name;
        // an unknown key is taken as a bare file name and joined to the folder as it is.
        String filename = contains(key) ? getItem(key).filename : key;
        return filename.isEmpty() ? "" : new File(getDirectory(), filename).getPath();
    }

    /**
     * This map takes in the other map's entries; where both hold a URL, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock and applied under this one, so the two
        // locks are never held together.
        Map<String, CacheItem> entries = other.entries();
        synchronized (this) {
            // putAll replaces whole entries without merging fields, and the status listener is not
            // told of the changes.
            items.putAll(entries);
        }
    }

    /**
     * A copy of all entries, for merging and saving.
     */
    final synchronized Map<String, CacheItem> entries() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Values go through CacheItem.copy(), as in getItem(), rather than sharing the map's
            // own items.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The app's music folder on external storage.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir() returns null when external storage is unavailable, and then the
        // directory is empty.
        return (directory != null) ? directory.getPath() : "";
    }

    /**
     * The URL's own file name, after the URL's hash so that two tracks of the same name at
     * different URLs keep apart.
     */
    public String makeFilename(String fromUrl) {
        // Example: for a URL ending in song.mp3, the name is the URL's hashCode in hex, an
        // underscore, then what guessFileName() derives, such as song.mp3. A negative hashCode
        // prints as eight hex digits, since toHexString treats it as unsigned.
        return Integer.toHexString(fromUrl.hashCode()) + "_" + URLUtil.guessFileName(fromUrl, null, null);
    }
}
