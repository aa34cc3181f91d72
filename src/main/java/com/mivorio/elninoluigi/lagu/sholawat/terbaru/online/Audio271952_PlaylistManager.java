/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a file through a PlaylistLoader,
 * checks its age and, on success, stores the result as the process-wide current playlist. Expand
 * builds a new playlist from the current one plus four string-array resources, makes it current
 * and may then save it. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through the static getStatus helpers.
 * Cancel is handled in onStartCommand, on the main thread, so it can flag the loader and expander
 * while the worker is still busy with an earlier request.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271952_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action and broadcast name below; getActionPrefix hands it to other
     * classes so they can build or match these names.
     */
    private static final String ACTION_BASE = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
	private static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";
	
	private static final String BROADCAST_ACTION_BASE = ACTION_BASE+"broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE+"PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE+"ERROR";
	
	private static final String EXTRA_BASE = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"extra.PLAYLIST_ID";

	/**
	 * Preference file and key under which setStatus persists the status name for getStatus to read
	 * back.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * These three fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance for as long as the process lives; a
	 * successful load or expand sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio271952_PlaylistManager() {
		super(Audio271952_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an Intent to load an existing playlist file.
	 * @param context The {@link Context}.
	 * @param filename The file containing the playlist to load.
	 * @return The Intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
		// this intent is never reported STALE; the one-day default in onHandleIntent applies only
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Loads the playlist from the file. Returns null if it is missing, unreadable,
	 * or older than maxAgeMillis (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// On a cancelled read, null is returned and the status stays as the caller left it; a
		// failed one sets ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Age is measured from the start of the read, e.g. start 10,000 and timestamp
					// 4,000 give 6,000 ms, fresh under a one-day limit; a timestamp later than
					// start gives a negative age, which is STALE unless maxAgeMillis is 0 or less.
					long ageMillis = start - loader.timestamp;
					if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is handed the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING, and the
		// error broadcast carries that status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer is kept in the loader field so onDestroy can see it; onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // broadcaster is set in onCreate, which runs before any intent reaches the worker.
            broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the new status is stored before the caller goes on to
		// broadcast and a receiver calling getStatus sees it.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper caller) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isLoading(final ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure happened from the status name, so setStatus must run
        // before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On destroy, a running or pending load is marked CANCELLED, but not while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called by the framework on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender did not put a maximum age in
                // the intent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// cancelled is set by an ACTION_CANCEL that arrived during the read; the
            		// loader's or expander's own cancel state is checked as well.
            		if (!cancelled) {
            			if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            				// Loader not cancelled.
                    		if (playlist != null) {
                                if (playlist != null) {
                                	Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The playlist becomes current before the broadcast is sent,
                                    // so receivers that call getCurrentPlaylist get it.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                    		} else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(broadcastIntent);
                    		}
            			} else {
            				// Loader cancelled.
            				setStatus(PlaylistStatus.CANCELLED_LOADING);
            				broadcastError(filename, null);
            			}
            		} else {
        				// Reached when ACTION_CANCEL has set the cancelled flag; that flag is
        				// never cleared, so later load and expand requests in this instance also
        				// end up cancelled.
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
            		}
            	} else {
    				// A missing or empty filename fails before any read is tried.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
            	Playlist expanded = null;
            	String expandedPlaylistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
            		// All four array ids should be supplied; a missing one stays 0, and
            		// getStringArray(0) throws Resources.NotFoundException, which is not caught
            		// here.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag and a filename that is not empty; a null filename
            		// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	if (!cancelled) {
            		if (playlist != null) {
            			// Expand from existing playlist
            			Resources res = getResources();
            			if (res != null) {
            				// The builder starts with the parent's id and title, and the lines
            				// below copy the rest of its attributes.
            				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            				if (expander != null) {
            					String[] files = res.getStringArray(filesResId);
            					String[] titles = res.getStringArray(titlesResId);
            					String[] descriptions = res.getStringArray(descriptionsResId);
            					String[] trackTypes = res.getStringArray(trackTypesResId);
            					// Inherit attributes of the parent playlist.
            					expander.ownerClass = playlist.ownerClass;
            					expander.author = playlist.author;
            					expander.description = playlist.description;
            					expander.imageUrl = playlist.imageUrl;
            					expander.link = playlist.link;
            					expanded = expander
            							.addTracks(files, titles, descriptions, trackTypes)
            							.build();
            					if (expanded != null) {
            						expandedPlaylistId = expanded.id;
            					}
            				}
            			}
            		}
            		// A cancel that arrives during the build takes precedence over any playlist it
            		// produced.
            		if (expander != null && expander.isCancelled()) {
        				// Cancelled expander.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        				return;
            		} else if (expanded != null) {
            			// Expanded OK.
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = null;
                        if (expanded != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later save or expand works on it.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
            			// The save runs on the same worker right after the broadcast, moving the
            			// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
            				savePlaylist(expanded, filename);
            			}
            		} else {
        				// Expanded error
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        				return;
            		}
            	} else {
    				// Cancelled
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
            	}
            	} else {
            		// Playlist is null.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current at this moment; a null one fails in
            	// savePlaylist with ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            	;
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel acts here on the main thread, not in the queue, so it can reach a load or
			// expand that the worker is running now; stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
