/*
 * Streams an HTTP GET body into a temporary file and renames it into place once it is whole.
 * Status and content type are checked first, and a ProgressListener is told of progress and can
 * stop the copy.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /**
         * Bytes to read between two onProgress() calls.
         */
        int getNotifyThreshold();

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptMime as the Accept header and refuses an HTTP error or a Content-Type in
     * badTypes with an IOException. The body goes to a ".part" file that becomes toFile only once
     * it is whole, so a failed or stopped fetch leaves no toFile. A stop returns quietly.
     */
    public static void fetch(String fromUri, File toFile, String acceptMime, Collection<String> badTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");

        try {
            if (acceptMime != null) {
                connection.setRequestProperty("Accept", acceptMime);
            }

            // Reading the response code sends the request; any code of 400 or more is refused
            // before a body is read.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }

            String type = connection.getContentType();
            // Parameters are cut off and the rest is lower-cased, so "Text/HTML; charset=UTF-8" is
            // checked as "text/html"; badTypes entries must therefore be lower case.
            if ((type != null) && (badTypes != null) &&
                badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }

            // An unknown length of -1 is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long notifiedBytes = 0;
                int count;

                // The loop ends at end of stream, when read() returns -1, or after onProgress()
                // asks to stop.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // With a threshold of 65536 and full 8192-byte reads, onProgress() is called
                    // after every eighth read, at 65536, 131072 and so on; a threshold of 0 calls
                    // it after every read.
                    if (progressBytes - notifiedBytes >= listener.getNotifyThreshold()) {
                        notifiedBytes = progressBytes;
                        stopped = listener.onProgress(progressBytes);
                    }
                }
            }

            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // After a successful rename the part file is gone and this does nothing; otherwise it
            // removes the partial download.
            partFile.delete();
            connection.disconnect();
        }
    }
}
