/*
 * Marks one track as downloaded in a cache file and saves it, on a worker thread in the
 * foreground. onHandleIntent() prefers the map already registered with AudioCacheService, so the
 * change lands in the map the app holds. Otherwise it reads the file with AudioCacheLoader.load().
 * The result is written through AudioCacheSaver.save().
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the KEY URL as downloaded, with the file at PATH, in the cache file named
 * by AUDIO_CACHE_FILENAME (its registered map, else the file read afresh) and saves it. Then
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);

        String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUDIO_CACHE_FILENAME");
        String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PATH");

        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            try {
                // Any read error, a missing file included, falls back to an empty map, so the file
                // is then rewritten holding only this entry.
                map = AudioCacheLoader.load(this, filename);
            } catch (IOException ex) {
                map = new AudioCacheMap(null);
            }
        }

        // Only the file's name is stored, and getFilePath() joins it with the music folder again.
        // Example: a PATH ending in Music/abc_song.mp3 stores abc_song.mp3.
        map.setFilename(fromUrl, new File(path).getName());
        map.setCached(fromUrl, true);
        // Set last, so a status listener on a registered map sees the file name and cached flag
        // already in place.
        map.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

        boolean saved = AudioCacheSaver.save(this, filename, map);

        Intent broadcast = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
