/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can query it through the static readers. Load reads a file through a
 * PlaylistLoader and checks its age; expand rebuilds the current playlist from string-array
 * resources and can save it; save writes the current playlist. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A cancel intent is handled on the main thread
 * in onStartCommand, which flags the active loader or builder; the worker checks those flags after
 * each phase.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282080_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance and is shared with callers through the
     * getter and setter. Successful load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so that onStartCommand and onDestroy, running on the main thread, can mark
     * the running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expand, held for the same cross-thread cancellation as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and not reset anywhere in this class, so it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so it is ready for every
     * broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio282080_PlaylistManager() {
        super("Audio282080_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent that lacks this extra
     * falls back to MAX_AGE_MILLISECS instead.
     */
    static Intent createLoadIntent(final Context context, final String strFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio282080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist and sets FRESH, or returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING as the status for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String strFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus playlistStatus = null;
            try {
                // Captured before loading, so the age is measured against the moment the load
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, strFilename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long timeDiff = currentTimeMillis - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 2 hours old
                    // gives 7,200,000 and is accepted, while one 30 hours old gives 108,000,000
                    // and becomes STALE. A timestamp in the future gives a negative difference,
                    // which is also STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (timeDiff >= 0L && timeDiff <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlistStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasError()) {
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfException) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // When the loader reports cancelled without throwing, no status is written here and
            // the LOADING set by the caller stays.
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
     * from save also falls through to that same error status and broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String strFilename) {
        if (playlist != null && strFilename != null && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, strFilename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, strFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error status and error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(strFilename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value as soon as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Each of these helpers reads the persisted status rather than the field, so it works from any
     * context without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is deliberately not flagged, so a save under way is not marked
        // cancelled here; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so status readers see a load
                // under way as soon as the intent is picked up.
                setStatus(PlaylistStatus.LOADING);
                final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (strFilename == null || "".equals(strFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                } else {
                    final Playlist pl = loadPlaylist(strFilename, maxAgeMillis);
                    // Cancellation overrides whatever status loadPlaylist set, even if a playlist
                    // was returned, and reports CANCELLED_LOADING with the filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers calling getCurrentPlaylist
                                // get the playlist just announced.
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, strFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Carries the status loadPlaylist left behind, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, strFilename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static slot taken when the intent starts.
                final Playlist pl = currentPlaylist;
                String strPlaylistId = null;
                if (pl != null) {
                    strPlaylistId = pl.id;
                    Playlist expandedPl = null;
                    // Each id must name a string-array resource; the four arrays go together to
                    // addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, RES_ID_NONE);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, RES_ID_NONE);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, RES_ID_NONE);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, RES_ID_NONE);
                    final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save whatever the extra says; otherwise the
                    // extra decides, defaulting to false. savePlaylist rejects a null filename
                    // later.
                    boolean saveAfterExpanding = !"".equals(strFilename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // A cancel that arrived before the build returns here without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the source playlist's id and title, and the
                                // lines below copy its other metadata, so the expanded playlist
                                // carries the same id as the original.
                                expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                                if (expander != null) {
                                    final String[] strUrls = resources.getStringArray(filesResId);
                                    final String[] strTitles = resources.getStringArray(titlesResId);
                                    final String[] strDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] strTrackTypes = resources.getStringArray(trackTypesResId);

                                    expander.ownerClass = pl.ownerClass;
                                    expander.author = pl.author;
                                    expander.description = pl.description;
                                    expander.imageUrl = pl.imageUrl;

                                    expandedPl = expander.addTracks(strUrls, strTitles, strDescriptions, strTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled from the main thread during the build reports
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the static slot is replaced and the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPl);

                        if (expandedPl != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPl;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs inline on the same worker, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, strFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    }
                } else {
                    // With no current playlist the id is still null, so the error broadcast
                    // carries no playlist id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, strPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, which drops it to
                // ERROR_SAVING at once for a null playlist or a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, strFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int iFlags, final int iStartId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Cancel loading
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                if (expander != null) {
                    expander.cancel();
                }
            }
            // Asks the system to stop the service; onDestroy then flags any loader or builder that
            // is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, iFlags, iStartId);
    }

    /**
     * Always includes the current status name. Load errors pass a filename and expand errors pass
     * a playlist id; a null argument leaves its extra out.
     */
    private void broadcastError(final String strFilename, final String strPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (strFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, strFilename);
        }
        if (strPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Exposes the prefix so other code can build or match these action and broadcast names.
     */
    public static String getActionPrefix() {
        return PACKAGE_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Ends with a dot so action and broadcast suffixes can be appended directly.
     */
    static final String PACKAGE_PLAYLIST_MANAGER_PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.";

    /**
     * The preference file name is the prefix without its trailing dot.
     */
    static final String PREFERENCES_KEY = PACKAGE_PLAYLIST_MANAGER_PREFIX.substring(0,
            PACKAGE_PLAYLIST_MANAGER_PREFIX.length()-1);

    static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = PACKAGE_PLAYLIST_MANAGER_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PACKAGE_PLAYLIST_MANAGER_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = PACKAGE_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";

    static final String ACTION_CANCEL = PACKAGE_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    /**
     * The extra keys are full literals under a different namespace, not built from the prefix, so
     * senders must use these constants rather than the prefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = PACKAGE_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    static final long MAX_AGE_MILLISECS = 24L * 3600L * 1000L;  // One day

    /**
     * Android never assigns 0 as a resource id, so it serves as the default when a resource-id
     * extra is absent.
     */
    static final int RES_ID_NONE = 0;
}
