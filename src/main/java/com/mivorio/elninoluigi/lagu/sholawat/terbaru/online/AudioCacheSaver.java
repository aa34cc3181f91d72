/*
 * Writes a registered cache map back to private storage and announces the result. onHandleIntent()
 * first enters the foreground. It then looks up the map with AudioCacheService.findMap() and hands
 * it to save(), which serializes a snapshot in the format AudioCacheLoader.load() reads.
 * startForeground() and save() are static, so AudioCacheUpdater reuses them.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService.findMap() gives for the FILENAME extra to the app's
 * private file of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService(), so it must enter the foreground at once.
     */
    static void startForeground(Service service) {
        // A minimal notification with the system download icon and a fixed id, on the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    /**
     * Per entry: URL, file name, cached, state name and position, after the entry count.
     */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        // With no registered map, nothing is written and ERROR is broadcast; an existing file is
        // left as it was.
        if (map == null) {
            return false;
        }

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The snapshot is taken once, so the count written first always matches the entries
            // that follow, even if the map changes meanwhile.
            Map<String, CacheItem> entries = map.entries();
            out.writeInt(entries.size());

            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF limits each string to 65535 encoded bytes. Beyond that it throws
                // UTFDataFormatException, an IOException, and save() returns false.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.cached);
                // State is stored by name, so renaming or removing a CacheState constant makes
                // older files fail to load as ERROR.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);

        String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");
        boolean saved = save(this, filename, AudioCacheService.findMap(filename));

        Intent broadcast = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, whereas the loader and the updater echo all request extras.
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
