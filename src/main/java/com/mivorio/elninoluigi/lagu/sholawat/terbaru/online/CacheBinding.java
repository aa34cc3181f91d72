/*
 * Declares the listener through which holders of the cache service hear, per track URL, each new
 * CacheItem.CacheState.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * The cache service as the screens hold it. AudioCacheService implements it.
 */
public interface CacheBinding {

    /**
     * Told of each change of a track's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheState status);
    }
}
