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
 * PlaylistManager is responsible for the processing of playlists.  This processing consists of three areas.
 * -# Loading a playlist from a file.
 * 
 * -# Expanding a playlist with the files, titles, descriptions and track types listed in string array resources.
 * 
 * -# Saving a playlist to a file.
 * 
 * All requests for processing a playlist are passed in the form of Intents to the startService method, so they are queued and
 * will be serviced by a single thread in order of the sequence that the requests are passed into
 * PlaylistManager.
 * 
 * The activity the PlaylistManager is doing at any one time is recorded in
 * its status field, and published to the rest of the application using a SharedPreference.
 */
public class Audio272150_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus. Other components read the copy kept in
	 * SharedPreferences through readStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Static, so it outlives each service instance. It is set after a successful load or expansion
	 * and read by the EXPAND and SAVE actions.
	 */
	private static Playlist lastPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and polled on the worker thread, hence
	 * volatile. Nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	
	private static final String LOAD_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.LOAD";

	static final String EXPAND_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.EXPAND";

	static final String SAVE_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.SAVE";
	
	static final String CANCEL_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.CANCEL";
	
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String ERROR_BROADCAST_ACTION = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.ERROR";
	
	static final String FILENAME_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME";

	static final String PLAYLIST_ID_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String MAX_AGE_MILLISECS_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String FILES_RES_ID_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID";
	
	static final String TITLES_RES_ID_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String STATUS_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS";
	
	static final String PLAYLIST_MANAGER_PREFS_KEY = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager";
	
	static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Creates a PlaylistManager, which is an IntentService named after this class.
	 */
	public Audio272150_PlaylistManager() {
		// The name is handed to IntentService, which uses it for its worker thread.
		super("Audio272150_PlaylistManager");
	}
	
	/**
	 * Creates and returns the Intent to load the playlist stored in the file playlistFilename.
	 * The Intent sets no maximum age, so the saved playlist is never considered to be stale.
	 * 
	 * @param context a Context the Intent will be used to start the IntentService.
	 * @param playlistFilename the filename of the playlist.
	 * @return the Intent that can be passed in to {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio272150_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, playlistFilename);
		// An age of 0 turns the age check off. Without this extra, onHandleIntent would fall back
		// to a one-day limit.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist stored in the file playlistFilename and hands it to the AudioService.
	 * 
	 * @param playlistFilename the filename of the playlist.
	 * @param maxAgeMillisecs the maximum age in milliseconds of the saved playlist, or 0 for no limit.  An
	 * older file is considered to be stale and is not loaded.
	 * @return the loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the file is read, so the reading time is not counted in
				// the age.
				long mostRecentCheckTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				
				// A failure sets ERROR_LOADING; cancellation returns without setting a status and
				// the caller decides what to report.
				if (this.playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasError()) {
					return null;
				}
				
				// Example: a check at 90,000,000 against a timestamp of 1,000,000 gives an age of
				// 89,000,000 ms, above a one-day limit of 86,400,000, so the file is stale. A
				// negative age, from a timestamp after the check time, is also treated as stale.
				long mostRecentCheckAge = mostRecentCheckTime - this.playlistLoader.timestamp;
	
				// reject a saved playlist that is older than the allowed age.
				if (maxAgeMillisecs > 0 && (mostRecentCheckAge < 0 || mostRecentCheckAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
		
				playlist = this.playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist before any broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// This handler must come before the IOException one, because FileNotFoundException
				// is an IOException and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Gets the prefix used by the PlaylistManager's actions and broadcasts.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename is reported as a save error and storage is
		// not touched.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
		
			// Replacing the field makes cancel and onDestroy act on this saving loader rather than
			// on an earlier one.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
			
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_KEY, playlistFilename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries whatever status was set last, so callers must set the status before calling
		// this.
		intent.putExtra(STATUS_KEY, status.name());
		if (playlistFilename != null) {
			intent.putExtra(FILENAME_KEY, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);  		
	    
		// An expansion counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);  		
	    
		// An expansion counts as saving too, since it may save the expanded playlist afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; on destroy, only load and expansion work is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// If the age extra is absent, the limit is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				String playlistFilename = intent.getStringExtra(FILENAME_KEY);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				
				// Any cancellation flag takes priority over the result, even when a playlist was
				// loaded.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(STATUS_KEY, status.name());
					broadcast.putExtra(FILENAME_KEY, playlistFilename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					broadcastLoadedPlaylist(playlistFilename, playlist);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getLastPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The resource id extras default to 0. All four arrays are read with
				// getStringArray, so callers must supply valid ids.
				int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
				String playlistFilename = intent.getStringExtra(FILENAME_KEY);
				// An empty filename turns saving off. A null filename still reaches savePlaylist,
				// which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
				
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (this.playlistExpander != null) {
			    			String[] filenames = resources.getStringArray(filesResId);
			    			String[] titles = resources.getStringArray(titlesResId);
			    			String[] descriptions = resources.getStringArray(descriptionsResId);
			    			String[] types = resources.getStringArray(trackTypesResId);
			    			this.playlistExpander.ownerClass = playlist.ownerClass;
			    			this.playlistExpander.author = playlist.author;
			    			this.playlistExpander.imageUrl = playlist.imageUrl;
			    			this.playlistExpander.description = playlist.description;
			    			this.playlistExpander.link = playlist.link;
			    			expandedPlaylist = this.playlistExpander.addTracks(filenames, titles, descriptions, types).build();
						}
					}
				}
				
				// Checked after building, so a cancel that arrives during expansion is reported
				// instead of the result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// This replaces lastPlaylist with the expanded playlist, so a later SAVE
					// action writes the expanded one.
					broadcastExpandedPlaylist(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getLastPlaylist();
				String playlistFilename = intent.getStringExtra(FILENAME_KEY);
				
				// Saves whatever lastPlaylist holds at the time this request is reached in the
				// queue.
				savePlaylist(playlist, playlistFilename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	private void broadcastLoadedPlaylist(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLastPlaylist see this playlist.
			Audio272150_PlaylistManager.setLastPlaylist(playlist);
			broadcast.putExtra(FILENAME_KEY, playlistFilename);
			broadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Audio272150_PlaylistManager.setLastPlaylist(playlist);
			broadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each request arrives. A cancel therefore takes
		// effect while earlier requests are still being handled, whereas onHandleIntent would only
		// see it after them.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel request still goes to the superclass, so it is also queued and reaches
		// onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
