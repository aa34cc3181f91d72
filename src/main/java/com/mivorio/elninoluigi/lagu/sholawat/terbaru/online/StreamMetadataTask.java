/*
 * Fetches the status page on AsyncTask's background thread and parses it into a StreamStatus. Any
 * failure is recorded in the error field, which onPostExecute reads on the main thread before it
 * delivers the result.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from its SHOUTcast v1 status page, host:port/7.html, which holds one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On failure the callback gets onError(url, code) and then StreamStatus.empty(), so the screen's
 * waiting dialog still closes.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamStatus> {

    /**
     * The page could not be fetched.
     */
    public static final int ERROR_FETCH = -1;
    /**
     * The page is not a 7.html status page.
     */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Called on the main thread.
     */
    public interface PlayerCallback {

        void onTrackInfo(StreamStatus info);

        default void onError(String url, int code) {
        }
    }

    private final PlayerCallback callback;
    private String url;
    /**
     * 0 means success; doInBackground sets it to one of the ERROR_ codes.
     */
    private int error;

    public StreamMetadataTask(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... params) {
        // Kept so that onError can name the stream it was asked about.
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and replaces only the path: a stream on
            // port 8000 under /live is queried at /7.html on port 8000. A url without a port gives
            // -1, which URL takes as the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 serves the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for waiting on data. A silent server ends in
            // ERROR_FETCH instead of holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any page.
                page = out.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH;
            return StreamStatus.empty();
        }
        // The song title may hold commas, so it is the rest of the line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fields come in page order and are mapped to the constructor's order. For example,
            // 1,1,5,100,2,128,Song, with commas gives online 1, current 1, unique 2, peak 5, max
            // 100, bitrate 128 and the title Song, with commas.
            if (fields.length == 7) {
                return new StreamStatus(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        // Reached when the line has fewer than seven fields or a non-numeric one.
        error = ERROR_NOT_STATUS_PAGE;
        return StreamStatus.empty();
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onTrackInfo(info);
    }
}
