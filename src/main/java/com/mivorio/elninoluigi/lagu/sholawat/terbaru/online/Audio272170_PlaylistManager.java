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
 * Worker thread for loading, expanding, and saving playlists. Received Intents indicate the actions
 * to take. The PlaylistManager stores its status in the preferences and reports results via local
 * broadcasts. It can only respond to one Intent at a time, a new Intent received while one is being
 * processed will not take effect until processing of the current Intent is complete. A CANCEL
 * Intent cancels the current loading or expanding operation and stops the service.
 */
public class Audio272170_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by clients through getCurrentPlaylist(). It is replaced only
	 * after a successful LOAD or EXPAND, or through setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	private static final String PREF_NAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the last status written to the preferences. It is volatile because onDestroy() and
	 * onStartCommand() read it on the main thread while onHandleIntent() writes it on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * All actions start with getActionPrefix(). The broadcasts use the same prefix followed by
	 * "broadcast." instead of "action.".
	 */
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancelled fields are set on the worker thread and used by
	 * onStartCommand() on the main thread to cancel a running operation, hence volatile. cancelled
	 * is never reset, so after a CANCEL every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio272170_PlaylistManager() {
		super("Audio272170_PlaylistManager");
	}
	
	/**
	 * @return   The prefix used for the actions and broadcasts of the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.";
	}

	/**
	 * Prepares an explicit LOAD Intent that the PlaylistManager will accept. The loaded playlist
	 * is not discarded because of its age.
	 * 
	 * @param context   The current context to pass to the Intent.
	 * @param filename  The filename to use with the Intent.
	 * @return          The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist using the PlaylistLoader class.
	 * 
	 * @param filename       The filename for the Playlist.
	 * @param maxAgeMillis   The maximum age in milliseconds the file can be before it gets discarded.
	 * @return               The Playlist. Will be null if the load fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before the load, so the time the load itself takes does not count
			// toward the file's age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasError()) {
				return null;
			}
			long age = currentTimeMillis - loader.timestamp;
			// Example: a maxAgeMillis of 86400000 (24 h) and a file written 25 h ago give an age
			// of 90000000, which is STALE. A timestamp in the future (age < 0) is also stale. A
			// maxAgeMillis of 0 or less skips the check.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Static helper function for a ContextWrapper to read the playlist manager status from the
	 * preferences.
	 * 
	 * @param contextWrapper  The class derived from ContextWrapper, typically the AudioService.
	 * @return                The playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf() throw
			// IllegalArgumentException.
			ps = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	/**
	 * Static helper function to allow any client to set the current playlist.
	 * 
	 * @param playlist   The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the Playlist using the PlaylistLoader class.
	 * 
	 * @param playlist       The Playlist to save.
	 * @param filename       The filename to save the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING and no file
		// is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		try {
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bi = new Intent();
			bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bi);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the new status and stores it in the preferences.
	 * 
	 * @param newStatus   The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Generates a broadcast with extras that indicates an error has occurred and gives
	 * information relevant to the error.
	 * 
	 * @param filename    The filename to use with the status
	 * @param playlistId  The playlist id to use with the status
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(getActionPrefix() + "broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers set the failure status before calling.
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * Static helper function to get the current playlist.
	 * 
	 * @return   The playlist, possibly null if the playlist hasn't been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static helper function for a ContextWrapper to determine if the PlaylistManager is
	 * expanding a playlist.
	 * 
	 * @param contextWrapper  Typically the AudioService.
	 * @return                True if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper function for a ContextWrapper to determine if the PlaylistManager is
	 * loading or expanding a playlist.
	 * 
	 * @param contextWrapper  Typically the AudioService.
	 * @return                True if the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper function for a ContextWrapper to determine if the PlaylistManager is
	 * saving or expanding a playlist.
	 * 
	 * @param contextWrapper  Typically the AudioService.
	 * @return                True if the playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any running load or expand operation. A save operation is left to complete.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) { 
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the following actions:<ul>
	 * <li>ACTION_CANCEL: Nothing to do here, cancelling is handled in onStartCommand().
	 * <li>ACTION_EXPAND: Expands the current playlist by generating potentially many
	 *         tracks from the resource arrays, and optionally saves it.
	 * <li>ACTION_LOAD: Loads the specified playlist.
	 * <li>ACTION_SAVE: Saves the current playlist to the specified file to disk.
	 * </ul>
	 * 
	 * @param intent   The intent specifying the action required with possible extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			String filename = null;
			// LOADING is set before the filename is checked, so isLoading() reports true at once.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 86400000 ms = 24 × 60 × 60 × 1000, one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent bi = new Intent();
					bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bi.putExtra(EXTRA_FILENAME, filename);
					bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bi);
				} else {
					Intent bi = new Intent();
					bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;

			// All four resource ids must be supplied. The default 0 is no valid resource id, and
			// getStringArray() throws Resources.NotFoundException for it.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) &&
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder starts from the current playlist's id and title and copies its
					// author and image URL. Tracks come only from the resource
					// arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.ownerClass = playlist.ownerClass;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled builder takes precedence over any playlist it returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent bi = new Intent();
					bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(bi);
				}

				// The save runs after the EXPANDED broadcast, so listeners learn of the expansion
				// even if the save then fails.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else  if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}									// End onHandleIntent() method

	/**
	 * If the ACTION_CANCEL intent is received, it cancels the current operation and stops the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent() may be busy on the worker thread.
		// Setting these flags is how a running load or expansion learns of the cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL still goes to super and is queued like other intents; onHandleIntent() does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
