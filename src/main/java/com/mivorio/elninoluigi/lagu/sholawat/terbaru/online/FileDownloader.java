package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is an IntentService that, when given a URL and a destination path, will download from the
 * URL to the specified path. Calls FileFetcher to do the actual work.
 * <p>
 * Cancellation is done by <code>startService()</code>ing an Intent with action ACTION_CANCEL. The
 * onStartCommand() method intercepts this action and sets things up for cancellation.
 * <p>
 * Both onStartCommand() and onHandleIntent() extract a timestamp (see FileDownloader.TIMESTAMP) from their
 * intent argument. A cancellation request whose timestamp is older than that of the intent being processed
 * is ignored, as long as both timestamps are present.
 * <p>
 * Broadcasts from this service are local and include the extras of the Intent that is being processed.
 * <ul>
 * <li>
 * FileDownloader.BROADCAST_CANCELLED - Broadcasted after a cancellation (contains
 * FileDownloader.FROM_URI extra)
 * </li>
 * <li>
 * FileDownloader.BROADCAST_DOWNLOADED - Broadcasted after a file has been downloaded (contains
 * FileDownloader.FROM_URI and FileDownloader.TO_PATH extras)
 * </li>
 * <li>
 * FileDownloader.BROADCAST_DOWNLOADING - Broadcasted when a file will be downloaded (contains
 * FileDownloader.FROM_URI and FileDownloader.TO_PATH extras)
 * </li>
 * <li>
 * FileDownloader.BROADCAST_ERROR - Broadcasted after an Exception occurs (contains
 * FileDownloader.FROM_URI and FileDownloader.ERROR_MESSAGE extras)
 * </li>
 * <li>
 * FileDownloader.BROADCAST_PROGRESS - Broadcasted to update progress (contains
 * FileDownloader.FROM_URI, FileDownloader.PROGRESS_BYTES and FileDownloader.TOTAL_BYTES
 * extras)
 * </li>
 * </ul>
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.action.CANCEL";

    public static final String FROM_URI = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI";
    public static final String TO_PATH = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH";
    public static final String ACCEPT_HEADER = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * A long extra. A missing value or 0 means "no timestamp" and turns off the age check against
     * a cancel request.
     */
    public static final String TIMESTAMP = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TIMESTAMP";
    public static final String OVERWRITE = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.OVERWRITE";
    public static final String TOTAL_BYTES = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TOTAL_BYTES";
    public static final String PROGRESS_BYTES = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PROGRESS_BYTES";
    public static final String ERROR_MESSAGE = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.CANCELLED";

    private volatile String sourceUri;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so both fields are volatile.
     */
    private volatile long lastTimestamp;
    /**
     * Once set it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    ProgressTracker progressTracker;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Downloads a file from the Internet. Optionally doesn't alter existing files if the destination
     * path points to a file and that file exists.
     *
     * @param fromUri    The source address of the file
     * @param toPath     The destination path. Can be either a file path or the path of an existing directory
     * @param acceptMime The MIME type to request in the request's Accept header
     * @param badTypes   A collection of MIME types that we can't handle (images when loading video, for example)
     * @param overwrite  Set to false if you only want to download the file if a local copy doesn't already exist
     * @param intent     Optional Intent to send back with broadcasts
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptMime, final Collection<String> badTypes,
                              final boolean overwrite, final Intent intent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // Check toFile to see if we're pointed at a directory
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    // This is not an IOException, so the catch below never sees it. It leaves
                    // onHandleIntent uncaught and no error broadcast is sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned without any network access. onHandleIntent then
            // broadcasts DOWNLOADED with no DOWNLOADING before it.
            if (!overwrite && toFile.exists()) {
                result = toFile;
            } else {
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).
                        createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String filePath = toFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add extras from input Intent if it's non-null
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    // These are put after the caller's extras, so they override any FROM_URI or
                    // TO_PATH the caller sent. TO_PATH becomes the resolved file, including any
                    // guessed filename.
                    broadcastIntent.putExtra(FROM_URI, fromUri);
                    broadcastIntent.putExtra(TO_PATH, filePath);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Update progress whenever there's enough for an update
                    progressTracker = new ProgressTracker(fromUri, new Intent(intent));

                    FileFetcher.fetch(fromUri, toFile, acceptMime, badTypes, progressTracker);

                    // Return our destination file once the fetch has finished without an exception
                    result = toFile;
                } catch (IOException ex) {
                    // Only IOException is handled here. result stays null, so onHandleIntent sends
                    // no DOWNLOADED broadcast.
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), intent);
                } finally {
                    // isHeld() guards the release because acquire() may have thrown and been
                    // swallowed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Broadcast a message due to a cancellation.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from input Intent if it's non-null
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error message.
     */
    private void broadcastError(String fromUri, String msg, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from input Intent if it's non-null
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(FROM_URI, fromUri);
        broadcastIntent.putExtra(ERROR_MESSAGE, msg);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags the service and any running download as cancelled.
     */
    @Override
    public void onDestroy() {
        // The worker thread may still be inside a download. The tracker flag stops further
        // progress broadcasts for it.
        cancelled = true;

        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(FROM_URI);
        lastTimestamp = intent.getLongExtra(TIMESTAMP, 0);

        String toPath = intent.getStringExtra(TO_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
        ArrayList<String> badTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing destination file is replaced.
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);

        if (sourceUri != null && toPath != null) {
            File destinationFile = downloadFile(sourceUri, toPath, acceptHeader, badTypes, overwrite, intent);

            // Notify if downloadFile() returned because we cancelled
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (destinationFile != null) {
                String filePath = destinationFile.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extras from our input Intent if it's non-null
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }

                downloadedIntent.putExtra(FROM_URI, sourceUri);
                downloadedIntent.putExtra(TO_PATH, filePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // sourceUri may be null here. The broadcast then carries a null FROM_URI.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Intercepts cancellation requests (intents whose action equals ACTION_CANCEL). Every intent is then
     * passed on to the super class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(FROM_URI);
                long cancelTimestamp = intent.getLongExtra(TIMESTAMP, 0);
                boolean handle = true;

                // Check timestamps if both are valid; don't cancel unless stamp is >= ours
                if (cancelTimestamp != 0 && lastTimestamp != 0) {
                    // Example: a cancel stamped 100 against a current request stamped 200 is
                    // ignored. A stamp of 150 or 200 is handled.
                    handle = cancelTimestamp >= lastTimestamp;
                }

                // Cancel upon input URI being null, or non-empty and equal to current delivery AND timestamp checks out
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(sourceUri) && handle) {
                    cancelled = true;

                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }

                    stopSelf();
                }
            }
        }

        // Cancel intents are queued to onHandleIntent like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download. It carries a copy of the request intent so each progress
     * broadcast repeats its extras.
     */
    private final class ProgressTracker implements FileFetcher.ProgressListener {
        /**
         * Set only by onStartCommand and onDestroy, and never cleared.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressTracker(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getNotifyThreshold() {
            // Use 5% of the total
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024 /* 2M */);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extras from our input Intent if it's non-null
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra(PROGRESS_BYTES, progressBytes);
                // Stays 0 until setTotalBytes has been called.
                intent.putExtra(TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // Use the cancelled flag as the function return value
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
