/*
 * Gathers cache switches as static methods: two fixed flags and a live storage check.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Environment;

/**
 * Cache settings. No screen changes the two flags, so both stay on.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Keep cached files: when false, the screens mark every cached track as not cached.
     */
    public static boolean isAutoCacheEnabled() {
        return true;
    }

    /**
     * Hand tracks left QUEUED back to the download queue.
     */
    public static boolean isCacheQueueEnabled() {
        return true;
    }

    /**
     * True when the external storage that holds the cache directory is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it gives false here, as does
        // removed or unmounted storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
