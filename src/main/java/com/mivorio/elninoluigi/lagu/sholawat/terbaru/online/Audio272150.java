/*
 * Runs a playlist screen that drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads, and keeps its seek bar, play and pause buttons, title and time
 * labels in step with broadcasts the services send through LocalBroadcastManager. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio272150_PlaylistManager; PlaylistManagerReceiver then adopts
 * Audio272150_PlaylistManager.getLastPlaylist(), hands it to the service and redraws. onStart
 * binds both services and registers the receivers, and onStop saves, cancels the CacheSyncTask,
 * unbinds and unregisters, so service-driven UI updates happen only between those two calls.
 * Repeat and shuffle choices live in a shared preferences file and are copied onto every playlist
 * this class adopts. Context menu items, keyed by group id with the track index as item id, lead
 * to track info dialogs, permission checks for setting sounds, sharing and cache actions.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// ======================================================
// Class
// ======================================================

public class Audio272150 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    // ------------------------------------------------------
    // Subclasses
    // ------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the five service actions in its filter and unregistered in
         * onStop. Every branch updates the bottom player controls or the title; STATE_CHANGED also
         * redraws the list and starts a cache sync.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A service playing some other playlist sends broadcasts too, so anything not about
            // this activity's playlist is dropped before the action is looked at.
            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                String statusText = "";

                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast arriving before
                        // updatePlayerControls runs again has to look the view up itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The local statusText shadows the field, so the field is reached through
                        // Audio272150.this. The title is blanked only when it is not already the
                        // no-track text: a title "Track 3" becomes empty, while "no track" stays
                        // on screen.
                        if (Audio272150.this.statusText != null &&
                                !Audio272150.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's title at once and shows the pause
                        // button, even though playback has not started; progress and time are
                        // reset for the new track.
                        if (audioService != null) {
                            statusText = audioService.getTrackTitle();
                            setTrackTitle(statusText);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerControls sets the seek bar range from the new duration and
                        // starts the one-second progress polling, which stops by itself when
                        // playback stops.
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused makes the current time blink; every other handled state calls
                        // stopBlinking, which also forces the time label visible again so it never
                        // stays hidden mid-blink.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // All rows are redrawn on each state change, and startCacheSync then re-derives
                // each row's cache state, such as PLAYING, PAUSED or STREAMING, from the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlayerControls takes from getDuration; a missing extra resets the bar
                    // to 0.
                    int position = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string. Otherwise, if the service is
                // stopped and the title shows something other than no-track, the title is blanked
                // instead of showing the sent text. Example: stopped with title "Track 3" and text
                // "Track 4" gives an empty title.
                String statusText = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio272150.this.statusText != null &&
                        ! Audio272150.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }

                setTrackTitle(statusText);
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place; any other message replaces it
                // until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        } // onReceive

    } // AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome of load, expand and save requests sent to
         * Audio272150_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist; only load
         * and expand results change the playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, playingOld ends up true only when the service
                // exists and either has no playlist yet or holds a list that isSameAs the one
                // about to be replaced. Example: a bound service with a null playlist gives true,
                // so the service receives the new list below.
                boolean playingOld = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    playingOld = false;
                }
                // The saved modes are read before the swap so the incoming list takes on the
                // user's current repeat and shuffle choice rather than whatever the manager stored
                // with it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio272150_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field was replaced just above, so inside syncServicePlaylist the old and
                    // new lists are the same object. Syncing first lets the service's current
                    // index reach the new list before the adapter shows it and before savePlaylist
                    // writes it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    // syncServicePlaylist returns early without handing the list over when the
                    // service holds a different list; this second hand-over makes sure a service
                    // that was on the old list moves to the new one.
                    if (playingOld && audioService != null) {
                        audioService.setPlaylist(playlist);
                        // Every time a list is handed to the service, startIndex goes back to 0 so
                        // the new list starts from its beginning.
                        audioService.startIndex = 0;
                    }
                    // updatePlayerControls never starts the blink timer, so a paused service needs
                    // it started here to keep the paused look after the list changes.
                    updatePlayerControls();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt from the resource arrays; the answer
                // comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED except savePlaylist is not called, because
                // expandPlaylist asked the manager to save after expanding.
                boolean playingOld = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    playingOld = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio272150_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playingOld && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is collapsed even when no new list
                // was produced, so it cannot spin forever.
                collapseRefreshAction();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // needs the spinner collapsed, while loading and saving errors leave the current
                // list and UI unchanged.
                String statusString = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            // There was some kind of problem saving the playlist
                            break;
                    }
                }

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with what the service is playing. startCacheSync sets activity before execute;
     * doInBackground reads it without a null check. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272150 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // On-disk checks below run only when this flag is true; when it is false
                // sourceExists stays false, so with the flag off a cached record is marked not
                // cached and a DOWNLOADED record goes back to NONE.
                boolean keepCacheLimit = CacheSettings.isAutoCacheEnabled();
                boolean autoCacheAfterPlay = CacheSettings.isCacheQueueEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // so isSameTrack compares each row against an empty item and the current-item
                    // branches below are skipped through isPlaying.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // Checked on every row so that the cancel(true) in startCacheSync or
                        // onStop ends an older pass early instead of letting two passes write
                        // states at once.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String id = listItem.uri;
                        boolean isCurrentItem = listItem.isSameTrack(currentItem);
                        // Only URIs the cache service tracks have a record to reconcile; rows
                        // without one can still receive a playback state in the block after this
                        // one.
                        if (activity.audioCacheService.isTracked(id)) {
                            CacheItem listItemCache = activity.audioCacheService.getItem(id);

                            // Check to see if cached state has changed
                            if (listItemCache.cached) {
                                // If cache length limit is set, check to see if selected file
                                // exists. If not, mark it as not cached.
                                boolean sourceExists = false;
                                if (keepCacheLimit &&
                                        activity.audioCacheService != null &&
                                        listItemCache.filename != null &&
                                        listItemCache.filename.length() > 0) {
                                    String sourcePath = activity.audioCacheService.getFilePath(listItemCache.filename);
                                    File sourceFile = new File(sourcePath);
                                    sourceExists = sourceFile.exists();
                                }
                                if (! sourceExists) {
                                    activity.audioCacheService.setCached(id, false);
                                    dataChanged = true;
                                }
                            } else if (listItemCache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean sourceExists = false;
                                if (keepCacheLimit &&
                                        activity.audioCacheService != null &&
                                        listItemCache.filename != null &&
                                        listItemCache.filename.length() > 0) {
                                    String sourcePath = activity.audioCacheService.getFilePath(listItemCache.filename);
                                    File sourceFile = new File(sourcePath);
                                    sourceExists = sourceFile.exists();
                                }
                                if (sourceExists) {
                                    activity.audioCacheService.setCached(id, true);
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            // The state is taken from listItemCache as fetched above, before the
                            // playback states below are applied.
                            CacheItem.CacheState itemState = listItemCache.state;

                            // Queued items start downloading here only when queue caching is on,
                            // and only for remote files; live streams cannot be downloaded.
                            if (autoCacheAfterPlay && itemState == CacheItem.CacheState.QUEUED) {
                                if (listItem.isRemote() && ! listItem.source.isStream()) {
                                    activity.audioCacheService.startDownload(listItem.uri);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) {
                                if (! isPlaying || ! isCurrentItem) {
                                    // Reset to stopped if this item is no longer playing
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current row's state follows the service: streaming gives STREAMING,
                        // other playback PLAYING, pause PAUSED; a stopped service leaves the state
                        // as it was. This runs whether or not the item has a cache record.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(id,
                                            CacheItem.CacheState.STREAMING);
                                    dataChanged = true;
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else { // audioService is null
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String id = listItem.uri;
                        if (activity.audioCacheService.isTracked(id)) {
                            CacheItem listItemCache = activity.audioCacheService.getItem(id);
                            if (listItemCache.cached) {
                                boolean sourceExists = false;
                                if (keepCacheLimit &&
                                        activity.audioCacheService != null &&
                                        listItemCache.filename != null &&
                                        listItemCache.filename.length() > 0) {
                                    String sourcePath = activity.audioCacheService.getFilePath(listItemCache.filename);
                                    File sourceFile = new File(sourcePath);
                                    sourceExists = sourceFile.exists();
                                }
                                if (! sourceExists) {
                                    activity.audioCacheService.setCached(id, false);
                                    dataChanged = true;
                                }
                            } else if (listItemCache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean sourceExists = false;
                                if (keepCacheLimit &&
                                        activity.audioCacheService != null &&
                                        listItemCache.filename != null &&
                                        listItemCache.filename.length() > 0) {
                                    String sourcePath = activity.audioCacheService.getFilePath(listItemCache.filename);
                                    File sourceFile = new File(sourcePath);
                                    sourceExists = sourceFile.exists();
                                }
                                if (sourceExists) {
                                    activity.audioCacheService.setCached(id, true);
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }

            }

            // The raw AsyncTask returns Object, so the flag travels boxed to onPostExecute.
            return new Boolean(dataChanged);
        } // doInBackground()

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; a cancelled pass or one that changed nothing
            // skips the redraw.
            Boolean dataChanged = (Boolean)result;

            if (isCancelled() || dataChanged == false) {
                return;
            }
            if (activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute()

        @Override
        protected final void onCancelled() {

        }


    } // CacheSyncTask

    // ------------------------------------------------------
    // Member variables
    // ------------------------------------------------------

    int screenIndex = -1;

    /**
     * Set in onServiceConnected. onStop unbinds without clearing it and only onDestroy sets it to
     * null, so the null checks throughout do not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called so onStart and playTrack do not bind
     * twice before onServiceConnected arrives; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the resource arrays describe a list the manager must load or expand; decides
     * between the manager path and the direct build in onCreate and controls the save in onStop.
     */
    private boolean playlistExpandable;

    // ------------------------------------------------------
    // Control button handling
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;


    // ------------------------------------------------------
    // Toolbar and menu actions
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The only running sync pass, if any; startCacheSync cancels it before starting another.
     */
    private CacheSyncTask cacheTask;
    /**
     * Asks refreshPlaylistView or the service connection to start track 0 once both the list and
     * the service exist.
     */
    private boolean playFirstTrack;


    /**
     * Request code for setting a ringtone; the literals 2 and 3 are used the same way for
     * notification and alarm sounds, and all three equal the context menu group ids.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is reset to -1 once
     * used so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    private View trackInfoView;

    private Playlist playlist;

    /**
     * Feature switches that decide which items onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown or removed.
     */
    private boolean showShareAction = true;

    private CacheBinding cacheBinding;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;


    /**
     * Contents of the track info dialog, filled by setTrackInfo, shown by onPrepareDialog and
     * saved in onSaveInstanceState so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null in onCreate means a fetch was in progress, and
     * showTrackInfo clears it once results arrive.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI last passed to isNewBadHtml; saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    private TextView titleView;

    /**
     * Background colour of the bottom controls, taken from the toolbar swatch.
     */
    private int toolbarColor;


    /**
     * Defaults used until applyThemeColors replaces them; accentColor tints play, pause, next,
     * prev and the time labels, iconColor tints shuffle and repeat when they are off.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    // ------------------------------------------------------
    // Service connections
    // ------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. If the service already holds
        // this same playlist, the activity adopts the service's copy, which has the live index and
        // state; if the service has no list or an empty one, it receives ours. Any other playlist
        // stays in the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast our IBinder and get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            // get() on the binder's reference may return null; the checks below skip the playlist
            // work in that case.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            // The connection can arrive while the service is already paused on this list; the
            // blink is started here so the paused look appears at once.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Example: a service list of 12 tracks that isSameAs ours replaces our field and
                // the adapter's list; a service list of size 0 is treated like no list and gets
                // ours.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Replace our version of the playlist with data from service
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play or first-track request is served here because
                // refreshPlaylistView may have run before the service was bound; each request is
                // cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Binds for the cache database: selectCache must come before loadCache so the data file is
     * read into the selected cache, and only then can the sync pass compare records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get a service reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache(Audio272150.CACHE_DB_FILENAME);

            // Load cache data
            audioCacheService.loadCache(Audio272150.CACHE_FILENAME);
            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache service object itself is kept in audioCacheService.
            cacheBound = false;
            cacheBinding = null;
        }



    };

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking stops the
     * timer and forces it visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. Each run reposts itself through the
     * seek bar only when isPlaying is true, so a pause or stop ends the loop. A position of -1
     * means the player has none and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null) {
                return;
            }
            int current = audioService.getPosition();
            if (current != -1) {
                seekBar.setProgress(current);
                String currentText = TimeFormat.format(current);
                setCurrentTimeText(currentText);
            } else {
                seekBar.setProgress(current);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Post a delayed repeat
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };



    /**
     * Runs a fresh CacheSyncTask, cancelling one still running.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is created every time because an AsyncTask instance can execute only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. The playlist
     * built here, with the saved modes and the asset folder, becomes the manager's last playlist
     * before the service starts; the answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272150_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio272150/playlist_755236_647135_272150";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist lastPlaylist = builder.build();
        Audio272150_PlaylistManager.setLastPlaylist(lastPlaylist);

        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272150_track_files);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272150_track_titles);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272150_track_descriptions);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272150_track_types);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // This makes it save the playlist when the expand operation is done
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // Shows the spinner now, or once the menu exists if it does not yet.
        expandRefreshAction();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and swapping
     * its list afterwards, then scrolls back to the row saved by savePlaybackState. Does nothing
     * without a RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio272150));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Stored in the activity's own preferences by savePlaybackState; 0 when nothing was
            // saved.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending track starts only if the service is stopped, or paused on another
            // playlist; playing music or a pause on this list is left alone. Example:
            // autoPlayTrack 3 with a stopped service plays track 3; either way the request is used
            // up.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playingThis)) {
                    playTrack(0);
                }
            } else {
                // Without any pending request there is nothing to reset, so the method ends here.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service holds a
     * list that neither matches the current field nor isSameAs newPlaylist, the service is left
     * untouched. Otherwise the current index and playback state carry over before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (! servicePlaylist.matches(playlist)) {
                if (! servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Example: the service is at index 4 and its item 4 is the current item, so index
                // 4 is applied to the new list. If the service plays something not at its index,
                // the current item is looked up in newPlaylist, first as an item and then by URI,
                // and -1 leaves the new list's index alone.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Playing a different file; just have next start at same point in list
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copying the state lets a list that replaces the playing one show the same playing or
            // paused state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Repeat and shuffle modes live in this named file, separate from the activity-private
     * preferences used for scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        String prefKey = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the saved repeat mode, OFF when nothing is saved. The stored text must be a RepeatMode
     * constant name or valueOf throws. The fallback through playlist and service is reached only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it. -1, meaning
     * no row is fully visible, is stored as 0. playlist.playbackState must not be null because
     * name() is called on it.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before returning, so the values are on disk even if
                // the process ends after onPause.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs ours; most
     * controls use it to tell this list's playback from another's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) changing system sounds needs the write-settings grant; earlier versions need
     * only the manifest permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expand the refresh action, or remember to do so once the menu is ready
     */
    private void expandRefreshAction() {
        // Once the spinner is shown, no deferred request is left.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapse the refresh action
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons up to date with the service. The seek bar is
     * looked up again on each call because onStop sets it to null. With our playlist loaded in the
     * service the controls are live; otherwise they are reset and disabled.
     */
    private void updatePlayerControls() {
        // Without a seek bar there is no player to update
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is used when the title view has not been found yet, which
                // playTrack forces by nulling titleView, or when the title shows no-track. Any
                // other text, such as an error message, stays.
                if (titleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                } else if (statusText != null && ! statusText.equals(
                        getString(R.string.no_track))) {
                    // Keep the current status text
                } else {
                    setTrackTitle(audioService.getTrackTitle());
                }
                String progress;
                int position = audioService.getPosition();
                // -1 means the service has no position, so progress and the label go to 0 and
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    progress = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    progress = "0:00";
                }
                setCurrentTimeText(progress);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    progress = TimeFormat.format(duration);
                } else {
                    progress = "0:00";
                }
                setTotalTimeText(progress);
                // Starts the one-second polling; progressRunnable keeps reposting itself only
                // while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only changes made by the user seek, and only
            // when the service is on this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            // Without our playlist in the service everything is reset, the title shows no-track
            // and the rows are redrawn so none of them keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Update recycler
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    } // updatePlayerControls()

    /**
     * Needs both the timer and the label; the label is forced visible so a stop during the hidden
     * phase does not leave the time missing.
     */
    private void stopBlinking() {
        if (blinkController == null || currentTimeView == null) {
            return;
        }
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }


    /**
     * statusText is updated before the view lookup so the text is kept for onSaveInstanceState
     * even when the layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon, saves it under
     * "REPEAT_MODE" and shows the message if one is given; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor, as applied by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int accentColor = iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    accentColor = iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    accentColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    accentColor = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders the local list and, unless the service list already matches it,
     * the service's list as well; turning it off only sets the mode. The mode is saved under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle unless the service list already has our order
                if (playlist == null || ! servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shuffle drawable stays the same in both modes; only the tint changes, accentColor for
     * SHUFFLE and iconColor for SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int accentColor = this.iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    accentColor = iconColor;
                    break;
                case SHUFFLE:
                    // Shuffle icon is always the same
                    accentColor = this.accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here, so this screen shows play;
        // exactly one of play and pause is visible.
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility((View.VISIBLE));
            } else {
                pauseButton.setVisibility((View.GONE));
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the button argument;
     * dismissing with back calls cancelListener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows a toast and returns. Otherwise SetRingtoneService gets the item, the asset folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int itemNum, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (playlist.isValidIndex(itemNum)) {
            audioItem = playlist.getItem(itemNum);
        }
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (audioItem.source.isStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE",
                soundType);
        startService(serviceIntent);
    } // setAsSound()

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Marks the track current on the playlist, then starts it through the service with the index
     * in TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service is
     * not connected. titleView is cleared so updatePlayerControls takes the title from the
     * service.
     */
    private void playTrack(int itemNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(itemNum);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", itemNum);
            startService(playIntent);
            titleView = null;
            // When the service is not bound, binding with the play intent brings it up, and
            // onServiceConnected refreshes the controls; when bound, they are refreshed at once.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Called with fetched track info. The task and item are cleared first so a later save does not
     * record a fetch as pending; the dialog swap is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. The comparison with StreamStatus.empty() is by
     * reference. Artist, album and year are always blanked, so those sections stay hidden. For
     * example, a title "Intro" with song title "Live" gives "Intro", two line separators, then
     * "Live".
     */
    private void setTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : audioItem.title;
            // The stream status text is five lines: online or offline, current and unique
            // listeners, peak, maximum and bitrate, each from a string resource filled with the
            // status numbers.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Sets one of the three sounds for a track once storage writing is allowed. The code and index
     * are kept in fields because the grant arrives later in onRequestPermissionsResult. Codes 1, 2
     * and 3 mean ringtone, notification and alarm; when already granted the sound is set at once
     * and the fields reset to -1.
     */
    private void checkStoragePermission(int permissionRequest, int trackIndex) {
        permissionRequestCode = permissionRequest;
        permissionTrackIndex = trackIndex;
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)) {
            switch (permissionRequest) {
                case STORAGE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            return;
        }
        // When the system says an explanation is due, a dialog asks first; OK requests the
        // permission with the saved code, while Cancel or dismissal drops the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio272150.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
        }
    }

    /**
     * Opens the system write-settings screen for this package after the user agrees;
     * onActivityResult then resumes the storage check with the saved code and index.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        permissionRequestCode = permissionRequest;
        permissionTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.elninoluigi.lagu.sholawat.terbaru.online"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * An accentColor of -1 means derive the accent from the toolbar theme's text colour, if the
     * theme has one; iconColor is then derived from the header text colour and the accent. Both
     * are applied to the player controls here, and the icon update methods reuse them later.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int headerTextColor = ThemeUtils.getStyleTextColor(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(headerTextColor);
                this.accentColor = accentColor;
            }
        }
        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int headerTextColor = ThemeUtils.getStyleTextColor(this, toolbarTheme);
            this.iconColor = ThemeUtils.getIconColor(headerTextColor, this.accentColor);

        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        trackTitle = (TextView)findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        playImage = (ImageView)findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.next);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playImage != null) {
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (playImage != null) {
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView)findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
    }

    // ------------------------------------------------------
    // Lifecycle callback methods
    // ------------------------------------------------------



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the player controls, wires the buttons, restores the saved
        // state and sets up the playlist. Expandable lists are requested from the manager, while
        // others are built at once from the resource arrays and shown.
        Display display = null;

        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Activity views
        setToolbarTitle(R.string.Audio272150_activity_title);

        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout, which
        // onToolbarSwatchReady uses to find the controls.
        ViewStub bottomContainer = (ViewStub)findViewById(R.id.music_controls);
        if (bottomContainer != null) {
            bottomContainer.setLayoutResource(R.layout.music_controls);
            bottomContainer.setInflatedId(ViewStub.NO_ID);
            View inflated = bottomContainer.inflate();
            if (inflated == null) {
                bottomContainer.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Playlist view
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // The list view and its layout manager are created before any playlist is shown, since
        // refreshPlaylistView reads both.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (screenIndex == -1) {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // Restore previous state
        boolean trackInfoPending = false;
        // A saved bundle restores the track info dialog fields, the title text and the spinner and
        // refresh flags; a saved trackInfoItem means an info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =  savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            // Only a fresh start honours the auto-play extra, so recreating the activity, for
            // example on rotation, does not restart the track.
            autoPlayTrack = savedInstanceState == null ? thisIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean isNotification = thisIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // Nothing new is requested while the manager is still loading; its broadcast will deliver
        // the list. On a first start the expandable flag is still computed so the refresh item
        // appears.
        if (! Audio272150_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272150_track_types, R.array.Audio272150_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; a pending or open track info
                // dialog forces 0, so the stored list is treated as too old.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the playlist right here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio272150/playlist_755236_647135_272150";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Audio272150_track_files,
                        R.array.Audio272150_track_titles,
                        R.array.Audio272150_track_descriptions,
                        R.array.Audio272150_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist is already loading; on first start, only check whether it is expandable
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272150_track_types,
                        R.array.Audio272150_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio272150_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get rotation
        display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied last, when every control view exists.
        applyThemeColors(-1);
    } // onCreate()

    /**
     * Keeps or removes the share item by showShareAction and the refresh item by
     * needRefreshAction. A spinner asked for before the menu existed is shown now that refreshItem
     * is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share action
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Configure refresh action
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int selectedResource = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                    case SHUFFLE:
                        selectedResource = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                    default:
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedResource);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedResource = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedResource = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedResource = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedResource);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    /**
     * Track info inflates a view kept in trackInfoView so onPrepareDialog can fill it each time it
     * is shown; closing it with OK or cancel clears showingTrackInfo. The progress dialog's cancel
     * stops the fetch and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();


                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);


                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    } // onCreateDialog()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityStyleUtils.getScreenTitle(this, screenIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    } // onOptionsItemSelected()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.source.isStream();
                        // Setting trackInfoItem before showDialog lets onPrepareDialog start the
                        // fetch for this item.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Sounds first need the write-settings grant, then the storage permission; the
                // group id doubles as the request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(STORAGE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityStyleUtils.getScreenTitle(this, screenIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Groups 14 and 15 both start the selected track.
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop reach the service only when it plays this playlist and the
                    // row is playable.
                    boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex));
                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex));
                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Only reset if item is playing
                    boolean playingThis = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex));
                    boolean refreshList = false;
                    if (playingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null){
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads a remote, non-stream track and plays it when done. The
                    // PendingIntent carries the track, playlist id and title, plus a second
                    // PendingIntent that reloads the playlist first. Each gets its own id from
                    // IdGenerator.next, because PendingIntents that differ only in extras are
                    // otherwise the same.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent resultIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY",
                                null, this, AudioService.class);
                        resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX",
                                trackIndex);
                        resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272150_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE",
                                    title);
                        }

                        // In case the download completes after the activity has been destroyed,
                        // add an extra for the intent to reload the playlist first.

                        Intent loadIntent = Audio272150_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        resultIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));


                        PendingIntent resultPendingIntent = PendingIntent.getService(
                                this, requestId, resultIntent, 0);

                        // With the cache service bound the download is requested directly;
                        // otherwise an intent with the autoplay extras starts the cache service.
                        if (resultPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, resultPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT",
                                        resultPendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // The item was handled even though the download could not start, so
                            // true is returned.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only, without autoplay, again only for remote non-stream items.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting works without a binding too, through a DELETE intent to the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected()

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView =(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }

                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // An item of null means no fetch is pending.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.source.isStream()) { // Live stream
                    // A stream is fetched only when its URI differs from lastBadHtml; the same URI
                    // goes straight to the fallback info.
                    if (isNewBadHtml(audioItem.uri)) {
                        // Get metadata using Stream URL
                        trackInfoItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoPlayerCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        uiHandler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio272150TrackInfoCallback receiver = new Audio272150TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Prepend folder name, if there is one
                            if (folder != null &&
                                    ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // Content is bad
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                // Delay displaying dialog: an unreadable asset still opens the info
                                // dialog, with the title and description only.
                                uiHandler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        HttpInfoTask httpTask = new HttpInfoTask(receiver);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // Handle dialog dismissal outside this method
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        } // dialogId
    } // onPrepareDialog()

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus listStatus = Audio272150_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                // The expansion broadcast may have been missed while stopped; expand again
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    } // onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Don't store a value if the scrollview does not exist
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null,
                    this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            // The cache service is bound with a plain intent; cacheConnection loads the cache and
            // starts the first sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    } // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // Save list if it has changed without having been saved yet
        if (playlistExpandable && ! Audio272150_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel pending tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBinding) {
            // Also unbinds when only a bind is in progress, since bindService has already
            // registered the connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Other cleanup
        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout bottomContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272150_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    } // onCreateContextMenu()

    /**
     * Play hands the playlist to the service and starts its current index. Next and previous go
     * through the service when it plays this list; otherwise they only move the local cursor and
     * redraw rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, and shuffle toggles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        Intent playIntent = null;
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = null;
                        pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = null;
                        stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = null;
                        nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent previousIntent = null;
                        previousIntent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                default:
                    break;
            }
        }
    } // onClick()

    /**
     * Builds share text: the title with artist, album and year in brackets as present, then the
     * URI if shareable, all put into the listening-to string. Example: title "Song", artist
     * "Choir", album "Live" gives "Song (Choir, Live)". Without a title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                statusText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    statusText += " (";
                    if (hasArtist) {
                        statusText += artist;
                        if (hasAlbum) {
                            statusText += ", " + album;
                        }
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        statusText += album;
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }
                if (audioItem.isShareable()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }
        statusText = getString(R.string.listening_to, statusText);
        return statusText;
    }

    /**
     * Asks the manager to load the saved list file, accepting it only if it is newer than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.LOAD",
                null, this, Audio272150_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Stores the current list as the manager's last playlist before starting the SAVE action;
     * PLAYLIST_SAVED or an ERROR broadcast reports the outcome.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272150.PlaylistManager.action.SAVE",
                null, this, Audio272150_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio272150_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    // ------------------------------------------------------
    // Constants
    // ------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; a key changed on only one side loses that
     * value after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The per-screen cache data file for loadCache and the cache database chosen with selectCache.
     */
    private static final String CACHE_FILENAME = "Audio272150_cache.dat";
    private static final String CACHE_DB_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio272150_playlist.json";
    /**
     * Pending sound request kept while permission dialogs or the settings screen are open; -1
     * means none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
}
