/*
 * Reads track metadata on a background task with MediaMetadataRetriever and hands the TrackInfo,
 * or null on failure, to an InfoCallback.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an http(s) URL or of a local file path.
 */
public class HttpInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public HttpInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs use the setDataSource form that takes request headers, here none; other
            // strings go to the form that opens a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
