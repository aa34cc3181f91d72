/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any ContextWrapper. A successful load or expand stores its
 * playlist in the static lastPlaylist, which expand and save requests then use as input, so a load
 * (or setLastPlaylist) has to come first. Cancel intents are acted on in onStartCommand, on the
 * main thread, where they flag the running loader or builder and stop the service.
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

public class Audio272105_PlaylistManager extends IntentService
{
  /**
   * STATUS is the preference key that holds the status enum name, and PREFS_NAME names the private
   * preferences file it lives in.
   */
  public static final String STATUS = "STATUS", PREFS_NAME = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager";
  
  public static final String ACTION_PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  
  /**
   * The extra keys are private to this class; the expand request reads four of them as
   * string-array resource ids.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.", STATUS_EXTRA = EXTRA_PREFIX + "STATUS", FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
  private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID", MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID", DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID", PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID", SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, from a cancel intent in onStartCommand.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent builder so that the main thread can cancel an expand that is still
   * running.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Holds the most recent load or save job, so a cancel or onDestroy can reach whichever one is
   * current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and is shared by the load, expand and save
   * paths.
   */
  private static Playlist lastPlaylist;

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  

  static Intent createLoadIntent(Context context, String audioListFile)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio272105_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, audioListFile);
    // A max age of 0 turns off the staleness check in loadPlaylist; if the extra were missing,
    // onHandleIntent would default to one day.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist list)
  {
    lastPlaylist = list;
  }

  /**
   * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null || !prefs.contains(STATUS)) {
      return status;
    }
    String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    status = PlaylistStatus.valueOf(statusStr);
    return status;
  }

  /**
   * Updates the field first, then commits synchronously so that a getStatus call from another
   * component sees the new value right away.
   */
  private void setStatus(PlaylistStatus aStatus)
  {
    status = aStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, aStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns null on every failure and leaves the reason in status: ERROR_LOADING, NOT_FOUND or
   * STALE, or LOADING unchanged when the loader was cancelled, which onHandleIntent then reports.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs)
  {
    Playlist list = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return list;
    }
    try {
      // Taken before the load, so the time spent reading the file does not add to the playlist's
      // age.
      long start = System.currentTimeMillis();
      loader.load(this, aFilename);
      if (loader.hasError()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (loader.hasError() || loader.isCancelled()) {
        return list;
      }
      // a positive max age rejects playlists saved too long ago (or in the future)
      long timeDiff = start - loader.timestamp;
      // Example: with the one-day default (86,400,000 ms), a file saved 25 hours earlier gives
      // timeDiff 90,000,000 and is STALE, and a timestamp later than start gives a negative
      // difference and is STALE too.
      if (aMaxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > aMaxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return list;
      }
      // On success the status becomes FRESH and AudioService is notified before the playlist is
      // returned.
      list = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(list);
      return list;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return list;
  }


  private void savePlaylist(Playlist aList, String aFilename)
  {
    // A null list, which happens when no playlist has been loaded yet, or a null or empty filename
    // fails at once with ERROR_SAVING.
    if (aList == null || aFilename == null || "".equals(aFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing loader means a later cancel will target this save, while onDestroy skips it as
    // long as status is SAVING.
    loader = new Playlist.PlaylistLoader(aList);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, aFilename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, aFilename);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure happened; the filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String aFilename, String aPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (aFilename != null) {
      intent.putExtra(FILENAME_EXTRA, aFilename);
    }
    if (aPlaylistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, aPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  public Audio272105_PlaylistManager()
  {
    super("Audio272105_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this manager, which is ready before any
    // onHandleIntent call.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A load is cancelled by setting its state field directly and a builder through cancel(); a
    // save in progress is left running.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(FILENAME_EXTRA);
      // When the extra is missing the maximum age is one day; createLoadIntent always passes 0.
      long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after loading, so any of the three cancel signals overrides whatever status
      // loadPlaylist set.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // lastPlaylist is set before the broadcast, so receivers that call getLastPlaylist get
          // the new list.
          lastPlaylist = playlist;
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells the receiver why
      // nothing was loaded.
      broadcastIntent.putExtra(STATUS_EXTRA, status.name());
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }

    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied into a local so this request works on one playlist even if setLastPlaylist replaces
      // the static field meanwhile.
      Playlist sourcePlaylist = lastPlaylist;
      if (sourcePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String lastPlaylistId = sourcePlaylist.id;
      // Each missing extra gives id 0, which getStringArray cannot resolve, so all four resource
      // ids must be supplied.
      int audioFilesArrayID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
      int titlesArrayID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
      int descriptionsArrayID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
      int trackTypesArrayID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
      String filename = intent.getStringExtra(FILENAME_EXTRA);
      // A null filename passes this test, since "".equals(null) is false, so the save is attempted
      // and savePlaylist then reports ERROR_SAVING.
      boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      } else if (sourcePlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          // The new list keeps the source's id and metadata and gets tracks built from four
          // parallel string arrays.
          expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
          if (expander != null) {
            String[] audioFiles;
            audioFiles = res.getStringArray(audioFilesArrayID);
            String[] titles;
            titles = res.getStringArray(titlesArrayID);
            String[] descriptions;
            descriptions = res.getStringArray(descriptionsArrayID);
            String[] trackTypes = res.getStringArray(trackTypesArrayID);
            expander.ownerClass = sourcePlaylist.ownerClass;
            expander.folder = sourcePlaylist.folder;
            expander.title = sourcePlaylist.title;
            expander.description = sourcePlaylist.description;
            expander.source = sourcePlaylist.source;
            expandedPlaylist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked before the null test, so a cancelled build is reported as CANCELLED_EXPANDING and
      // not as ERROR_EXPANDING.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, lastPlaylistId);
        return;
      }

      if (expandedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, lastPlaylistId);
        return;
      }
      // Order: status EXPANDED, AudioService notified, lastPlaylist replaced and broadcast, then
      // an optional save that moves the status on to SAVING and then SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      if (savePlaylistAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
      return;

    }

    if (ACTION_SAVE.equals(action)) {
      // The status becomes SAVING before the filename is checked; savePlaylist then sets its own
      // result.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(FILENAME_EXTRA);
      savePlaylist(lastPlaylist, filename);
      return;
    }
    // By the time a cancel intent reaches the queue, onStartCommand has already flagged the work,
    // so nothing is left to do here.
    if (ACTION_CANCEL.equals(action)) {
      return;
    }
  }

  // cancel requests are handled here, before queueing, so they can stop the work in progress
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The cancel intent still goes to super.onStartCommand and is queued as well, where
    // onHandleIntent returns at once for it.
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
    return super.onStartCommand(intent, flags, startId);
  }
}
