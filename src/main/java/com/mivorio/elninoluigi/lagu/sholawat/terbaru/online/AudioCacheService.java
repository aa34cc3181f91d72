/*
 * Tracks downloaded audio files per source URL in an AudioCacheMap and runs downloads, saves and
 * loads of that map through separate services, reporting results as local broadcasts. Work arrives
 * as intents to onStartCommand or as direct calls through the binder, and replies come back as
 * broadcasts that the inner receivers, registered in onCreate and removed in onDestroy, turn into
 * map updates, queue bookkeeping and outgoing AudioCache broadcasts. A static registry keyed by
 * cache filename holds maps beyond one service instance, and currentFilename picks the active one.
 * Change and save timestamps decide whether a save is due, and a download counter keeps the
 * service in the foreground while downloads run.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so a bound client reaches the public accessors and download methods
 * directly through the ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Shared registry of maps by cache filename. Being static it outlives onDestroy, which clears
     * only the cacheMap field; putMap creates it lazily as a ConcurrentHashMap and findMap reads
     * it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * notification instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs this service counts as in flight. It is null while empty because removeQueued drops the
     * set when its last entry goes, so readers test for null first.
     */
    private Set<String> queuedUrls;
    /**
     * Number of downloads handed to the downloader and not yet reported finished;
     * onDownloadFinished clamps it at zero.
     */
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set in onCreate before any receiver is registered; the receivers and broadcast helpers send
     * through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Extra listener that statusListener forwards status changes to when it is not null.
     */
    private CacheBinding.StatusListener listener;

    /**
     * The setters delegate to the active map and quietly do nothing when there is none, as after
     * onDestroy.
     */
    public final void setProgress(String fromUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    public final void setStatus(String fromUrl, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUrl, status);
        }
    }

    public final void setCached(String fromUrl, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUrl, cached);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active, so callers can read the
     * result without a null check.
     */
    public final CacheItem getItem(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUrl);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * True when the map has an entry for the URL at all, whether or not a file is cached;
     * isInCache below asks the map's cached flag instead.
     */
    public final boolean isTracked(String fromUrl) {
        return (cacheMap != null) && cacheMap.contains(fromUrl);
    }

    public final boolean isInCache(String fromUrl) {
        return (cacheMap != null) && cacheMap.isCached(fromUrl);
    }

    /**
     * Returns "" with no active map, so callers should test for an empty path rather than null.
     */
    public final String getFilePath(String fromUrl) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUrl) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder wrapping this instance; onUnbind returns true so later
        // binds go through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained first because the receiver registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the id "audio_cache" must match the channel
        // id the builder uses, or the download notification has no channel there. Low importance
        // with no badge, lights or vibration keeps progress updates quiet, and it is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initializer already made a map; this replaces it when it is null or the EMPTY
        // sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // Attaching statusListener makes every status change on this map stamp lastChangeMillis
        // and send a STATUS_CHANGE broadcast, which is what later triggers saves.
        cacheMap.statusListener = this.statusListener;

        // Listens for the downloader's five result actions. Each null check pairs with onDestroy,
        // which unregisters the receiver and nulls its field.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // startSaving refuses a filename equal to savingFilename, so it starts empty to
                // let the first save through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Same reason as savingFilename: startLoader skips a filename equal to
                // loadingFilename.
                loadingFilename = "";
            }
        }

        // The updater records finished downloads into a cache file other than the current one (see
        // updateDownloaded); its results come back here.
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent aRootIntent) {
        super.onTaskRemoved(aRootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The START and SET_ITEM branches leave state untouched, so such an intent just brings the
        // service up.
        String action = intent.getAction();

        if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.START")) {

        }

        else if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to the current cache file; if both are empty
            // the name stays empty and startSaving ignores it.
            String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save runs only when a status change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }

            // Same fallback as SAVE_CACHE; startLoader then ignores an empty name or one already
            // loading.
            startLoader(filename);
        }

        else if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD")) {

            // The boolean result of download() is dropped here; callers starting by intent learn
            // the outcome from the AudioCache broadcasts.
            String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT");

            download(fromUrl, overwrite, autoPlay, autoPlayIntent);
        }

        else if (action.equals("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE")) {

            String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");

            deleteCache(fromUrl);
        }

        // START_NOT_STICKY: if the process is killed the system does not recreate the service just
        // to resume these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers go first so no result broadcast can touch state while the service shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaving ignores a null map;
        // savingFilename was just reset to "", so the final save is not blocked by an earlier one
        // in flight.
        saveIfChanged();

        // The map may live on in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Delete callback handed to every map this service creates or adopts: success becomes a
     * DELETED broadcast with name and path, failure an ERROR broadcast carrying a localized
     * message with the path.
     */
    private AudioCacheMap.DeleteListener mapCallback =
            (filename, path, success) -> {
                if (success) {
                    broadcastDeleted(filename, path);
                }
                else {
                    broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * The active map. switchCache and mergeCache replace it, onDestroy sets it to null, and the
     * public accessors check for that.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * hasUnsavedChanges compares these: a change stamped at 1000 with the last save at 900 means a
     * save is due; a SAVED report stamped 1200 settles it until the next change.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    /**
     * Name of the active cache file; "" means none is selected yet, which makes selectCache merge
     * rather than save.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, cleared by any saver result for that name; while set,
     * startSaving will not start a second save of the same file.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight; the loader receiver clears it on a result for that name.
     */
    private String loadingFilename;
    /**
     * Load to start once the save in flight ends; the saver receiver starts it and clears it, and
     * startLoader clears it too when it reaches that name.
     */
    private String nextFilename = "";

        /**
         * Null-safe for both the set and the URL, so it returns false before anything has been
         * tracked.
         */
        final boolean isPending(String fromUrl) {
            return (queuedUrls != null) && (fromUrl != null) && queuedUrls.contains(fromUrl);
        }

        private NotificationCompat.Builder getNotificationBuilder() {
            if (notificationBuilder == null) {
                // The channel id must match the one created in onCreate. Ongoing with alert-once
                // lets frequent progress updates replace the notification without sounding again.
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
            }

            return notificationBuilder;
        }

        /**
         * The set holds one copy per URL, so tracking the same URL from download() and again from
         * a DOWNLOADING broadcast counts once.
         */
        private void trackDownload(String fromUrl) {
            if (queuedUrls == null) {
                queuedUrls = new ArraySet<>();
            }

            queuedUrls.add(fromUrl);
        }

        /**
         * Drops the set when it empties, which is why the other readers of queuedUrls check for
         * null.
         */
        private void removeQueued(String fromUrl) {
            if (queuedUrls != null) {
                queuedUrls.remove(fromUrl);

                if (queuedUrls.isEmpty()) {
                    queuedUrls = null;
                }
            }
        }

        /**
         * Keeps the text after the last '/' or, when there is none, after the last '\\'. Example:
         * "/data/cache/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3", "song.mp3" is returned
         * unchanged and null gives "".
         */
        private static String filenameFromPath(String path) {
            int slash;

            if (path == null) {
                return "";
            }

            slash = path.lastIndexOf('/');
            if (slash < 0) {
                slash = path.lastIndexOf('\\');
            }

            if (slash >= 0) {
                 path = path.substring(slash + 1);
            }

            return path;
        }

        /**
         * With two downloads running, the first finish takes the count from 2 to 1 and keeps the
         * notification; the second reaches 0, saves pending changes and leaves the foreground,
         * removing the notification. Clamping to 0 keeps a surplus finish report from driving the
         * count negative.
         */
        private void onDownloadFinished() {
            activeDownloads--;

            if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
            }
        }

        /**
         * Hands a download finished for another cache file to AudioCacheUpdater. All three strings
         * must be non-empty or nothing is sent; the downloader broadcast's extras are copied
         * first, so values such as AUTOPLAY reach the updater, and the three keys below are then
         * written over them.
         */
        private void updateDownloaded(String byFilename, String fromUrl, String toFile, Intent orig) {
            if ((byFilename != null) && !byFilename.isEmpty() &&
                (fromUrl != null) && !fromUrl.isEmpty() &&
                (toFile != null) && !toFile.isEmpty()) {

                Intent updaterIntent =
                    new Intent(
                        "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);

                if (orig != null) {
                    updaterIntent.putExtras(orig.getExtras());
                }

                updaterIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUDIO_CACHE_FILENAME", byFilename);
                updaterIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.KEY", fromUrl);
                updaterIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PATH", toFile);

                // Started as a foreground service so the start is allowed while the app is in the
                // background on newer Android versions.
                ContextCompat.startForegroundService(this, updaterIntent);
            }
        }

        /**
         * True when the latest status change is newer than the latest completed save.
         */
        private boolean hasUnsavedChanges() {
            return lastChangeMillis > lastSaveMillis;
        }

        /**
         * Saves to the current cache file; with no file selected startSaving drops the request.
         */
        private void saveIfChanged() {
            if (hasUnsavedChanges()) {
                startSaving(currentFilename, cacheMap);
            }
        }

        /**
         * Starts AudioCacheSaver when the name is non-empty, the map exists and this name is not
         * already being saved. The intent carries only the filename, so putMap first registers the
         * map under that name in the shared registry.
         */
        private void startSaving(String filename, AudioCacheMap cacheMap) {
            if ((filename != null) &&
                (filename.length() > 0) &&
                (cacheMap != null) &&
                !filename.equals(savingFilename)) {

                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putMap(filename, cacheMap);
                saverIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);
                // Set before the start so a second request for the same file is refused until a
                // SAVED, CANCELLED or ERROR result for it clears the name.
                savingFilename = filename;

                ContextCompat.startForegroundService(this, saverIntent);
            }
        }

        // Merges a loaded cache file into the current map and deletes the file.
        private boolean mergeCache(String byFilename) {
            // Works only for a name other than the current one, and only when the loader has left
            // a map for it in the registry; with no registered map it returns false and nothing
            // changes.
            if ((byFilename != null) && (byFilename.length() > 0) && !byFilename.equals(currentFilename)) {

                AudioCacheMap map = findMap(byFilename);

                if (map != null) {
                    if (map != null) {
                        // The adopted map takes over this service's delete and status callbacks,
                        // since it becomes the active map.
                        map.deleteListener = this.mapCallback;
                        map.statusListener = this.statusListener;

                        // The loaded map absorbs the current entries, not the other way round, and
                        // then replaces cacheMap.
                        if ((map != cacheMap) && (cacheMap != null)) {
                            map.merge(cacheMap);
                        }

                        cacheMap = map;

                        // The current filename now points at the merged map, so the next save of
                        // the current file writes the combined entries.
                        putMap(currentFilename, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the cache file lives.
                    File file = getFileStreamPath(byFilename);
                    String path = file.getAbsolutePath();

                    if (file.exists()) {
                        // The delete result is not looked at; the entries already live in the
                        // merged map.
                        new FileDeleteTask(success -> { }).execute(path);
                    }

                    // Recording the file as gone stops loadCache from asking for the same merge
                    // again.
                    markNotFound(this, byFilename);

                    if ((byFilename != null) && (byFilename.length() > 0)) {
                        if (audioCacheMaps != null) {
                            // The merged-away name is dropped from the registry so findMap no
                            // longer returns its map.
                            audioCacheMaps.remove(byFilename);
                        }
                    }

                    return true;
                }
            }

            return false;
        }

        // Marks a cache file as gone so that loadCache() skips it.
        private static void markNotFound(Context context, String filename) {
            // Writes "notfound_" plus the filename as true into the private "AudioCacheService"
            // preferences, which loadCache reads; apply() stores it asynchronously. An empty name
            // writes nothing.
            if ((filename != null) && (filename.length() > 0)) {

                SharedPreferences prefs = context
                                .getSharedPreferences("AudioCacheService",
                                                Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor settings = prefs.edit();

                    if (settings != null) {
                        settings.putBoolean("notfound_" + filename, true);
                        settings.apply();
                    }
                }
            }
        }

    /**
     * Handles FileDownloader results. A result concerns this cache when it was started for the
     * current file or its URL is in the current map; DOWNLOADED results for other files are also
     * passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFilename, so this is true when
            // the download was started while the same cache file was active.
            boolean forCurrentCache = (filename != null) && filename.equals(currentFilename);

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");
                // Marks the item as downloading, counts it as in flight and rebroadcasts the event
                // with the target path as an AudioCache DOWNLOADING broadcast.
                if ((fromUrl != null) && (fromUrl.length() > 0) && (forCurrentCache || cacheMap.contains(fromUrl))) {
                    String filePath = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH");

                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);

                    trackDownload(fromUrl);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    if (forCurrentCache || cacheMap.contains(fromUrl)) {
                        String filePath = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH");

                        // The cached flag is set before the status, so the map already reports the
                        // item as cached when the DOWNLOADED status change goes out.
                        cacheMap.setCached(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires as soon as the file is reported; a cancelled
                        // PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Counted downloads are removed from the queue and counted down; a URL
                        // from the map that this service never queued is still announced but
                        // leaves activeDownloads alone. Example: a download started under the
                        // current file finishes, so forCurrentCache is true and the count drops by
                        // one even if the URL is no longer queued.
                        boolean isQueued = isPending(fromUrl);

                        if (forCurrentCache || isQueued) {
                            removeQueued(fromUrl);

                            broadcastDownloaded(fromUrl, filePath);

                            onDownloadFinished();
                        }
                        else {
                            broadcastDownloaded(fromUrl, filePath);
                        }
                    }

                    // Downloads started for another cache file are recorded in that file.
                    if (!forCurrentCache) {
                        // This also runs when the URL happens to be in the current map too, so
                        // such a download is recorded in both caches; a null filename makes
                        // updateDownloaded do nothing.
                        String filePath = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH");
                        updateDownloaded(filename, fromUrl, filePath, intent);
                    }

                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress changes only the notification, not the map.
                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && (forCurrentCache || cacheMap.contains(fromUrl))) {

                    long progressBytes = intent.getLongExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH");
                    // Example: a TO_PATH of "/data/cache/a.mp3" shows "a.mp3" as the notification
                    // text.
                    String name = (filePath != null) ? filenameFromPath(filePath) : "";

                    // Both byte counts are cast to int, so values above 2147483647 do not fit.
                    // With TOTAL_BYTES missing both default to 0, and a max and progress of 0 with
                    // indeterminate false shows no bar. Example: 3,145,728 of 10,485,760 bytes
                    // draws the bar at 30%.
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Reuses the id given to startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    // A cancel marks the item CANCELLED; queue and counter are updated for
                    // downloads this cache started or queued, with no AudioCache broadcast beyond
                    // the status change.
                    if (forCurrentCache || cacheMap.contains(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);

                        if (forCurrentCache || isPending(fromUrl)) {
                            removeQueued(fromUrl);

                            onDownloadFinished();
                        }
                    }
                }

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    if (forCurrentCache || cacheMap.contains(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);

                        // A downloader message goes out in the FILE extra of an AudioCache ERROR
                        // broadcast; without one, broadcastError sends FILE as "".
                        String error = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILE", error);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        // Same bookkeeping as a cancel, so a failed download does not hold the
                        // service in the foreground.
                        if (forCurrentCache || isPending(fromUrl)) {
                            removeQueued(fromUrl);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to the maps this service uses. Every status change stamps lastChangeMillis, which
     * marks the cache as needing a save, then broadcasts STATUS_CHANGE with the enum's name, so
     * receivers can turn it back with valueOf, and finally notifies the optional listener.
     */
    private CacheBinding.StatusListener statusListener = (fromUrl, status) -> {

        lastChangeMillis = System.currentTimeMillis();

        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILE", fromUrl);

        broadcastManager.sendBroadcast(broadcast);

        if (listener != null) {
            listener.onStatusChanged(fromUrl, status);
        }
    };

    /**
     * Registered in onCreate for the downloader's actions and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

        /**
         * Returns true when the URL is already in flight, already cached with its file present, or
         * handed to FileDownloader; false with no map, an empty URL or no storage. Results arrive
         * later through FileDownloaderReceiver.
         */
        public final boolean download(String fromUrl,
                                boolean overwrite,
                                boolean autoPlay,
                                PendingIntent autoPlayIntent) {

            // Checked first so a repeated request neither starts a second transfer nor counts
            // activeDownloads twice.
            if (isPending(fromUrl)) {
                return true;
            }

            if ((cacheMap == null) ||
                    (fromUrl == null) ||
                    (fromUrl.length() <= 0)) {
                return false;
            }

            // A cached flag whose file has vanished falls through and downloads again; overwrite
            // skips this shortcut entirely.
            if (!overwrite && cacheMap.isCached(fromUrl)) {

                String filePath = cacheMap.getFilePath(fromUrl);

                if (new File(filePath).exists()) {

                    // The item is reported READY and an ALREADY_IN_CACHE broadcast gives its path,
                    // with autoplay fired at once since no download will follow.
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(broadcast);

                    if (autoPlay && (autoPlayIntent != null)) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }

                    return true;
                }
            }

            // With no storage the method returns false and leaves the map and counter untouched.
            if (CacheSettings.isStorageAvailable()) {

                Notification notification =
                    getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each download handed to the downloader counts one active download. It also puts
                // the service in the foreground under the notification id that progress updates
                // reuse. onDownloadFinished() counts it down and leaves the foreground at zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is set before the handoff, which lets cancelDownload act on the URL
                // straight away.
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; it returns false also when the directory
                // already exists.
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();

                // The filename is stored in the map first so getFilePath below returns the new
                // target path.
                String filename = cacheMap.makeFilename(fromUrl);
                cacheMap.setFilename(fromUrl, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", autoPlay);
                // The receiver compares this with currentFilename on completion; if the user has
                // switched cache files by then, the result is routed through updateDownloaded to
                // this file instead.
                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.OVERWRITE", false);

                ArrayList<String> skipTypes = new ArrayList<>();
                skipTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.UNACCEPTABLE_MIME_TYPES",
                        skipTypes);

                startService(downloadIntent);

                // Tracked after the start so isPending guards later requests for the same URL.
                trackDownload(fromUrl);

                return true;
            }

            return false;
        }

        /**
         * Plain download: no overwrite, no autoplay.
         */
        public final boolean startDownload(String fromUrl) {
            return download(fromUrl, false, false, null);
        }

        /**
         * Sends a CANCEL to FileDownloader only for a QUEUED or DOWNLOADING item; the map and
         * counter change later, when the downloader's CANCELLED broadcast arrives.
         */
        public final void cancelDownload(String fromUrl) {

            if ((cacheMap != null) &&
                    (fromUrl != null) &&
                    (fromUrl.length() > 0)) {

                CacheItem.CacheState status = cacheMap.getStatus(fromUrl);

                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {

                    Intent cancelIntent =
                        new Intent(
                            "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);

                    cancelIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
                    cancelIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    startService(cancelIntent);
                }
            }
        }

        /**
         * Returns false when there is no map, URL or storage, or the item is not cached; otherwise
         * true, even though an existing file is deleted asynchronously.
         */
        public final boolean deleteCache(String fromUrl) {

            if ((cacheMap != null) &&
                    (fromUrl != null) &&
                    (fromUrl.length() > 0) &&
                    CacheSettings.isStorageAvailable() &&
                    cacheMap.isCached(fromUrl)) {

                String filePath = cacheMap.getFilePath(fromUrl);

                // An empty path counts as done and leaves the map unchanged.
                if ((filePath == null) || (filePath.length() <= 0)) {
                    return true;
                }

                File file = new File(filePath);
                // A missing file needs no delete task: the item is marked uncached and READY at
                // once, and no DELETED broadcast is sent.
                if (!file.exists()) {
                    cacheMap.setCached(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                    return true;
                }

                // The map is captured now so the delete result updates the map the file belonged
                // to, even if cacheMap is replaced before the task finishes.
                AudioCacheMap map = cacheMap;
                new FileDeleteTask(success -> {
                    if (success) {
                        map.setCached(fromUrl, false);

                        map.setStatus(fromUrl, CacheItem.CacheState.READY);

                        broadcastDeleted(fromUrl, filePath);
                    } else {
                        broadcastFileError(fromUrl, getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(filePath);

                return true;
            }

            return false;
        }

    /**
     * Example: with no current file, selecting "a" calls switchCache("a", true), carrying the
     * in-memory entries into "a". Selecting "b" later registers and saves "a", then calls
     * switchCache("b", false). Selecting the current name does nothing, and an empty name is
     * ignored.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {

            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }

                putMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }

        /**
         * An unknown name gets a fresh empty map (with merge, the current map itself), registered
         * at once, plus a load from disk. A registered map is reused and, when merge is true,
         * first takes in the current entries. currentFilename changes in both cases.
         */
        private void switchCache(String filename, boolean merge) {

            // A map registered under the name is reused; otherwise the branch below creates or
            // keeps one and starts a load.
            AudioCacheMap map = findMap(filename);

            if (map == null) {
                if (!merge || cacheMap == null) {
                    cacheMap = new AudioCacheMap(mapCallback);
                }
                cacheMap.statusListener = this.statusListener;

                putMap(filename, cacheMap);

                // When the loader later reports LOADED for the current name, the loader receiver
                // calls switchCache again with merge, so the map then registered under the name
                // takes in the entries held in memory.
                startLoader(filename);
            }

            else if (map != null) {
                map.deleteListener = mapCallback;
                map.statusListener = this.statusListener;

                if (merge) {
                    if ((cacheMap != null) && (map != cacheMap)) {
                        map.merge(cacheMap);
                    }
                }

                cacheMap = map;
            }

            // Set last, after the map is chosen, so the name and cacheMap change together.
            currentFilename = filename;
        }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one, with
     * MERGE_AND_DELETE set; the result is handled by mergeCache. Skipped when preferences mark the
     * file not found or the name is already current. loadingFilename is not set, so this load is
     * not deduplicated.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {

            boolean notFound = false;

            if (filename.length() > 0) {

                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound) {
                if (!filename.equals(currentFilename)) {

                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.MERGE_AND_DELETE", true);

                    startService(loaderIntent);
                }
            }
        }
    }

        /**
         * Saves the active map under the given name, subject to the checks in startSaving.
         */
        private void saveCache(String filename) {
            startSaving(filename, cacheMap);
        }

        /**
         * Starts a plain load for a non-empty name unless the same name is already loading.
         * Example: two LOAD_CACHE intents for "a" in a row start one load, because the second sees
         * loadingFilename equal to "a".
         */
        final void startLoader(String filename) {

            if ((filename != null) &&
                (filename.length() > 0)) {

                if (!filename.equals(loadingFilename)) {

                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);

                    loadingFilename = filename;

                    startService(loaderIntent);

                    if (filename.equals(nextFilename)) {
                        nextFilename = "";
                    }
                }
            }
        }

    /**
     * Routes loader results. Merge-and-delete loads come from loadCache and feed mergeCache; plain
     * loads come from startLoader and are tracked through loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // A successful merge stamps a change so the combined map is saved later by
                        // saveIfChanged or an ONLY_IF_CHANGED save.
                        if (AudioCacheService.this.mergeCache(filename)) {
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename)) {

                        // The file is still current, so its registered map takes in the in-memory
                        // entries and becomes active.
                        switchCache(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }

                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                // Only the load in flight is reported as cancelled; results for other names are
                // dropped.
                if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.MERGE_AND_DELETE", false);

                // For a merge the file is marked gone so loadCache skips it next time; a missing
                // file for a plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }

                else if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped without a broadcast; the plain load in
                // flight gets a generic error.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every saver result for the save in flight clears savingFilename and starts any deferred load
     * in nextFilename. Results naming another file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {

                    // Stamped when the save completes, so a status change made while the save was
                    // running but before this moment counts as saved.
                    lastSaveMillis = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // startLoader also clears nextFilename when it reaches that name; clearing it
                    // here covers the case where that name was already loading and startLoader
                    // returned early.
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into another cache file; it
     * does not touch the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    String toFile = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PATH");

                    // Autoplay here relies on the AUTOPLAY extras that updateDownloaded copied
                    // from the downloader's broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Queued downloads are counted down; either way DOWNLOADED is broadcast with
                    // the key and path the updater reports.
                    boolean isQueued = isPending(fromUrl);
                    if (isQueued) {
                        removeQueued(fromUrl);

                        broadcastDownloaded(fromUrl, toFile);

                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromUrl, toFile);
                    }
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    // A cancel or error from the updater releases the queue slot and counter but
                    // sends no broadcast.
                    if (isPending(fromUrl)) {
                        removeQueued(fromUrl);

                        onDownloadFinished();
                    }
                }
            }

            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUrl = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {

                    if (isPending(fromUrl)) {
                        removeQueued(fromUrl);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * All these helpers add CATEGORY_DEFAULT to match the receiver filters used in this service's
     * own registrations.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUrl, String filePath) {

        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error: FILE is "" and no ERROR_MESSAGE is sent, unlike broadcastFileError.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the URL in FILE, whereas the downloader error path
     * puts the message itself in FILE.
     */
    final void broadcastFileError(String fromUrl, String errorMsg) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE", errorMsg);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Sent on a successful delete, from deleteCache's task or from a map's delete callback.
     */
    final void broadcastDeleted(String fromUrl, String filePath) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Ignores an empty or null filename; a null map removes the entry instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void putMap(String filename, AudioCacheMap map) {

        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                }
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putMap, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap map = null;

        if ((filename != null) &&
            (filename.length() > 0) &&
            (audioCacheMaps != null)) {

            map = audioCacheMaps.get(filename);
        }

        return map;
    }
}
