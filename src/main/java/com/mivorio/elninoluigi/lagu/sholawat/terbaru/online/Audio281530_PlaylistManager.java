/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picking the
 * task from the intent action, and reports each outcome as a local broadcast carrying the file
 * name, playlist id or status. Each step records a status in a volatile field and in shared
 * preferences, so other components can query progress through the static status helpers. A loaded
 * or expanded playlist is kept in a static field that later expand and save requests read. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the service and its
 * active loader and builder and then stops the service.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281530_PlaylistManager extends IntentService {
	
    /**
     * PACKAGE_NAME ends in a dot, so the preferences name and the action and broadcast names built
     * from it read as dotted suffixes of it.
     */
    private static final String PACKAGE_NAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.";
    
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS";
     * setStatus and the static getStatus both open it by this name.
     */
    public static final String PREFS_NAME = PACKAGE_NAME+"PlaylistManager";

    // Intent parameters
	public static final String
			EXTRA_FILENAME							= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS							= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID						= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID						= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID						= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String
			EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions are matched by exact string in onStartCommand and onHandleIntent; an intent with any
	 * other action does nothing.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME +"PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME +"PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME +"PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME +"PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String BROADCAST_ERROR = PACKAGE_NAME +"PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME +"PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME +"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME +"PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME +"PlaylistManager.broadcast.PLAYLIST_SAVED";

	// PlaylistLoader used to load playlist files:
    private volatile Playlist.PlaylistLoader loader;

    // PlaylistBuilder used to expand playlists:
    private volatile Playlist.PlaylistBuilder expander;

    // Latest Playlist loaded or expanded - regardless of whether it has been saved or not!
    private static Playlist currentPlaylist;

    // Cancellation flag:
    private volatile boolean cancelled;

    // Current status:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast path uses it, so none of them may run before the service is
     * created.
     */
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio281530_PlaylistManager() {
		super("Audio281530_PlaylistManager");
	}

		/**
		 * Sets a maximum age of 0, which loadPlaylist treats as no age limit; a load intent
		 * without this extra gets a one-day limit instead.
		 */
		static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio281530_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load finished without cancellation or error and the file is
	 * young enough; every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The clock is read before loading, so the age is measured from when the request
                // started, not from after the file was read.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the loader is cancelled, no status is set here and null is returned, so
                // the status stays LOADING; when it has failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before currentMillis, the age is over the limit, so the status is STALE
                    // and null is returned. A timestamp later than currentMillis gives a negative
                    // age and is also STALE. With maxAgeMillis 0 the branch is never taken.
                    long ageMillis = currentMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist here, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

		/**
		 * Reads the status persisted by setStatus, so callers in other components see the latest
		 * step even when the service is not running. With no stored value it returns UNKNOWN. A
		 * stored string that is not a PlaylistStatus constant name makes valueOf throw
		 * IllegalArgumentException.
		 */
		static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Equals PACKAGE_NAME plus "PlaylistManager.", the prefix of every action and broadcast name
     * above.
     */
    public static String getActionPrefix() { return "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.";}

	/**
	 * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on; the field is
	 * static, so it outlives each service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gets ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader, saved, and PLAYLIST_SAVED is broadcast
     * with the file name. The new loader also replaces the field that a cancel request and
     * onDestroy act on, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set before the broadcast, so a receiver that calls getStatus sees the
            // finished state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and persists the same name with commit, which writes
     * synchronously, so the static status helpers read the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers set the failure status first; the file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}

	/**
	 * These three helpers read the persisted status, so they reflect what the last service
	 * instance recorded, including a LOADING, EXPANDING or SAVING value left in place if the
	 * process ended mid-task.
	 */
	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Obtained once per service instance and reused by every broadcast sent from the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// Send cancellation message to the loader or expander, whichever one is active.
    	// A save in progress is not interrupted:
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		// The loader is stopped by setting its state field directly, the same way
    		// onStartCommand cancels it.
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
	    super.onDestroy();
    }


	/**
	 * Handles starting intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on a single worker thread, one intent at a time, so loads,
		// expands and saves never overlap; only onStartCommand and onDestroy touch the shared
		// fields from the main thread.
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load a single playlist
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports the request from the start; an empty name then replaces it with
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Ignore playlists older than 24 hours:
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
				}

				// Try to load from file:
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// If cancelled, do nothing else:
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName,null);
                    return;
				}

				if (playlist != null) {
					// Set the current playlist (so that the main activity can retrieve it later).
					// It is not copied to the download location until a save is requested.

					// Broadcast a PLAYLIST_LOADED message:
					if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before sending, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
					// We broadcast a PLAYLIST_NOT_LOADED intent to indicate either that there
					// is no such file, that it is out of date, or that the file cannot
					// be loaded (for some other reason)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier load, expand or
                // setCurrentPlaylist call; if there is none, the request fails with
                // ERROR_EXPANDING and an error broadcast with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keep the ID of the playlist being expanded for the messages sent back
                // to the main activity:
                String currentPlaylistID = playlist.id;
                // The four resource IDs default to 0 when absent; they are read as string-array
                // resources below, so each must name an existing array.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and the name not to be empty; a missing name
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
                // This catches a cancel that arrived before the builder existed; once building
                // starts, the builder's own cancelled state is checked instead.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                	Resources res = getResources();
                	if (res != null) {
		               	// The builder is stored in the field before tracks are added, so a
		               	// concurrent cancel request or onDestroy can reach it.
		               	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	    				if (expander != null) {
		                	String[] fileArray = res.getStringArray(filesID);
		                	String[] titlesArray = res.getStringArray(titlesID);
		                	String[] descrArray = res.getStringArray(descrID);
		                	String[] typesArray = res.getStringArray(typesID);
		        			// The new playlist keeps the id, title, owner class, author,
		        			// description and image of the current one; only the tracks come from
		        			// the resource arrays.
		        			expander.ownerClass = playlist.ownerClass;
		        			expander.title = playlist.title;
		        			expander.author = playlist.author;
		        			expander.description = playlist.description;
		        			expander.imageUrl = playlist.imageUrl;
		                	newPlaylist = expander.addTracks(fileArray, titlesArray, descrArray, typesArray).build();

	    				}
                	}
                }

                // If cancelled, do nothing else:
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, currentPlaylistID);
                    return;
                }

                if (newPlaylist != null) {
                    // EXPANDED is recorded before AudioService and the receivers hear of the new
                    // playlist, so a status query made in response sees the finished step.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell the AudioService to update its internal copy of the playlist:
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist before the broadcast lets receivers read
                        // the expanded version, and a later ACTION_SAVE then saves this version.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error for the same request.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save current playlist
                // Setting SAVING here makes the persisted status show the save from the start,
                // before savePlaylist checks its arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is already handled in onStartCommand().
            }
        }
	}
	
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel takes effect while the worker is still busy with an earlier request. The cancel
		// intent is still passed to super and queued, and onHandleIntent then does nothing with
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
		return super.onStartCommand (intent, flags, startId);
	}
}
