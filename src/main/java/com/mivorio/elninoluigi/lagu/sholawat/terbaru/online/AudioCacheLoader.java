/*
 * Restores a saved cache map on the IntentService worker thread. onHandleIntent() takes the file
 * name from the extra, and load() parses the binary file into a fresh map. The map is registered
 * before a local broadcast reports the outcome. A missing file and any other read or format error
 * lead to different broadcasts.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file named by the FILENAME extra, registers it with
 * AudioCacheService.putMap() and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads what AudioCacheSaver.save() writes.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The leading int is the entry count, and a zero or negative count gives an empty map.
            // A file cut short ends in EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String fromUrl = in.readUTF();
                // Reads must follow save()'s field order exactly: URL, file name, cached flag,
                // state name, progress.
                map.setFilename(fromUrl, in.readUTF());
                map.setCached(fromUrl, in.readBoolean());
                // valueOf() throws IllegalArgumentException for an unknown state name, and the
                // catch below turns it into an IOException.
                map.setStatus(fromUrl, CacheItem.CacheState.valueOf(in.readUTF()));
                map.setProgress(fromUrl, in.readInt());
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }

        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");
        String result = "LOADED";

        try {
            // putMap() is reached only after a complete read, so a failed read registers nothing.
            AudioCacheService.putMap(filename, load(this, filename));
        } catch (FileNotFoundException ex) {
            // This catch must precede the IOException catch, since FileNotFoundException extends
            // it and Java rejects the reverse order.
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras travel back, so receivers can match the broadcast to their own
        // request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
