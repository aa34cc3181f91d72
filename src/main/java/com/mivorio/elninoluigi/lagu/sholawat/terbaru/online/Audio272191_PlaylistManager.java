/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in private shared preferences and reports results through local
 * broadcasts. A load reads a named file, rejects results older than a max age, and publishes the
 * playlist as the static current playlist. An expand builds a new playlist from four string-array
 * resources on top of the current one, and can save it afterwards; a save writes the current
 * playlist to a file. Cancel requests are acted on in onStartCommand on the main thread, setting
 * flags and loader state that the worker checks between steps.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * playlist tasks with status reporting, used alongside {@link AudioService}.
 */
public class Audio272191_PlaylistManager extends IntentService {
	/* data members */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onDestroy and a cancel request on the main
	 * thread can mark it cancelled while the worker uses it; volatile makes those writes visible
	 * across threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder of the latest expansion, kept in a field for the same cross-thread cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel request and never reset here, so every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance. Expand and save read it, so a load or
	 * setCurrentPlaylist must come first; without one, expand ends as ERROR_EXPANDING and save as
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null; // most recently loaded, expanded or set playlist
	
	public Audio272191_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio272191_PlaylistManager");
	}
	
	/**
	 * Creates an intent for initiating a PlaylistManager request to load the
	 * playlist matching filename
	 * @param context
	 * @param filename
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with the load action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272191_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. If the
	 * loader is cancelled, the status is left unchanged; if it failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rval = null;
		// Storing the loader in the field before loading lets a concurrent cancel reach it; a new
		// object is never null, so this branch always runs.
		if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Age is measured from the moment the request started. With maxAge 86400000 and a
				// timestamp 1000 ms before now, age is 1000 and the playlist is accepted; a
				// timestamp later than now gives a negative age and counts as stale unless maxAge
				// is 0 or less.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled loader matches neither branch here, and onHandleIntent then sees
				// isCancelled and records CANCELLED_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
					long age = now - playlistLoader.timestamp;
					if ((maxAgeMillis <= 0L) 
							|| ((age >= 0) && (age <= maxAgeMillis))) {
						rval = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// Notify AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(rval);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rval;
	}
	
	/**
	 * Reads the persisted status, so any component with a context can query it without binding to
	 * the service; UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
        		contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if ((settings != null) && (settings.contains("STATUS"))) {
        	rval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
        return rval;
	}

	/**
	 * @return unqualified prefix shared by all broadcast actions emitted by PlaylistManager
	 */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys use their
		// own, separate prefix.
		return "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272191.PlaylistManager.";
	}

	/**
	 * Sets the shared current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save requests read.
		currentPlaylist = playlist;
	}
	 
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. Otherwise status moves to SAVING and then to SAVED with a PLAYLIST_SAVED
	 * broadcast, or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one wrapping this playlist; while status is SAVING,
			// onDestroy leaves it running.
			if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();

					intent.setAction(
							BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
	
	/**
	 * Updates the field and the persisted copy; commit writes synchronously, so getStatus from
	 * other threads sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = 
        		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so each caller runs setStatus first; every call
		// site in this class does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Null until a load, expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these helpers rereads the persisted status, so they reflect the last stored value
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) 
				== PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/* *************************************************************************
	 * Android lifecycle overrides
	 * *************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();		
		// Local broadcasts reach only receivers registered through LocalBroadcastManager in this
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks the loader cancelled by writing its state field directly, and cancels the expander
	 * through its method.
	 */
	@Override
	public void onDestroy() {
		// cancel loader work in progress unless a save is running
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null) 
				&& ((playlistLoader.isPending() 
						|| playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled while it runs or is still pending.
		if ((playlistExpander != null) 
				&& ((playlistExpander.isRunning() 
						|| playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true during the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename ends as ERROR_LOADING without touching the loader.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load, so a playlist that did load is still
					// dropped. An expander cancelled during an earlier expand request also counts
					// here.
					if (!(cancelled 
							|| ((playlistLoader != null) && playlistLoader.isCancelled()) 
							|| ((playlistExpander != null) && playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
		
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// share the loaded playlist as the current one
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set inside loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist playlist = currentPlaylist;
				
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int resId = 0;
					// The caller must supply all four array resource ids as extras; each missing
					// one defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, resId);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, resId);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, resId);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, resId);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the boolean extra is true and the filename is not
					// empty. A null filename passes this check, but savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean callerIsRequestingSave = (!"".equals(filename)) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before building ends the expansion early as
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The new builder takes the current playlist's id and title, and is
							// stored in the field so a cancel can reach it.
							if ((playlistExpander 
								= new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the link and image URL of the
								// playlist it expands.
								playlistExpander.ownerClass = playlist.ownerClass;
								playlistExpander.link = playlist.link;
								playlistExpander.imageUrl = playlist.imageUrl;
								// The four arrays are handed to addTracks in this order: files,
								// titles, descriptions, track types.
								expanded = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder takes precedence over any result it built.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null){
						// Order: persist EXPANDED, notify AudioService, make the expanded playlist
						// current, broadcast its id, then optionally save, which moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// notify AudioService of the expansion
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
			
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// share the expanded playlist as the current one
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (callerIsRequestingSave)  {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here, and set again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand()
            }
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect immediately
	 * instead of waiting behind queued work. The cancel intent is still passed to super and
	 * queued; onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
	        if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
	        	
	        	// Requests the service stop; onDestroy then repeats the cancellation checks for
	        	// the loader and expander.
	        	stopSelf();
	        }
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/* name of the preferences holding the status */
	private static final String PREFERENCES_NAME
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272191.PlaylistManager";
	
	/* *************************************************************************
	 * Broadcast actions
	 * *************************************************************************/
    /**
     * Indicates a status message, in particular an error message, from PlaylistManager
     */
	public static final String BROADCAST_ERROR 
		= getActionPrefix() + "broadcast.ERROR";

	/**
     * Indicates that the playlist could not be loaded.
     */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
     * Indicates that the playlist has been loaded.
     */
	public static final String BROADCAST_PLAYLIST_LOADED 
		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
     * Indicates that the current playlist has been expanded.
     */
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
     * Indicates that the playlist has been saved to filename.
     */
	public static final String BROADCAST_PLAYLIST_SAVED 
		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/* *************************************************************************
	 * Intent actions and extras
	 * *************************************************************************/
	
	/* intent actions */
	public static final String ACTION_LOAD 
		= getActionPrefix() + "action.LOAD";
	/**
	 * Requires a current playlist and the four resource-id extras; EXTRA_FILENAME and
	 * EXTRA_SAVE_AFTER_EXPANDING are optional.
	 */
	public static final String ACTION_EXPAND 
		= getActionPrefix() + "action.EXPAND";
	/**
	 * Writes the current playlist to the file named in EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE 
		= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL 
		= getActionPrefix() + "action.CANCEL";
	/* extras */
	public static final String EXTRA_FILENAME 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME";
	/**
	 * Sent with loaded and expanded broadcasts, and with error broadcasts when a playlist id is
	 * known.
	 */
	public static final String EXTRA_PLAYLIST_ID 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS";
	/**
	 * Boolean extra, read as false when absent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Long extra; when absent the limit is one day, and 0 or less disables the age check, as
	 * createLoadIntent sends.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
