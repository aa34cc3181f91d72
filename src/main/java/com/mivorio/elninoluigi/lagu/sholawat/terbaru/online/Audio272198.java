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

import com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Playlist.AdvanceReason;
import com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Playlist.PlaylistBuilder;
import com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Playlist.PlaylistSource;
import com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Playlist.RepeatMode;
import com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272198 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Builds the string "audio_event" by lowercasing "Audio" and appending "_event"; the click and
     * menu handlers call it alongside getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The first three keys go to the activity-private preferences from getPreferences:
     * saveScrollState writes all three, and refreshList reads STATE_LIST_INDEX to restore the list
     * scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_LAST_TRACK = "currentTrack";
    private static final String STATE_PLAYER_STATE = "playerState";
    /**
     * These two keys live in the named preferences file returned by getPrefs, storing enum names
     * of RepeatMode and ShuffleMode; loadRepeatMode and loadShuffleMode parse them back with
     * valueOf.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key of an int intent extra read in onCreate: the list index to start playing once both the
     * service and the playlist are ready, or -1 for none.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";

    /**
     * Receives local broadcasts from the audio service while the activity is started, since
     * onStart registers it and onStop unregisters it. Every branch first requires the service to
     * be playing this activity's playlist, so events from another playlist leave these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for this activity's playlist
            if (!isPlayingCurrent()) {
                return;
            }

            // STATE_CHANGED carries the new state as an enum name; each branch adjusts the
            // play/pause buttons, the blinking time label and the seek bar to match that state.
            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing means a new track is loading: the title comes from the service,
                    // the pause button shows, and the seek bar and current time restart at zero
                    // before any position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On Stopped the title is cleared, but only when it is not already the "no
                    // track" placeholder, so that placeholder stays visible after a stop instead
                    // of turning blank.
                    case Stopped: {
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateUi reloads duration, position and title from the service and starts
                    // the once-a-second progressUpdater, which is needed because the seek bar max
                    // is only set there.
                    case Playing: {
                        updateUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }
                    // While paused, the current-time label blinks through blinkTimer; every other
                    // state calls stopBlink, which also forces the label back to visible.
                    case Paused: {
                        updatePlayPause(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // The whole list is redrawn after any state change so that rows can reflect which
                // track is playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time label to the pushed position, which
                // is in the same units as the seek bar maximum set from getDuration in updateUi; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text if appropriate
                String text = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");

                // A null or empty now-playing text is shown as the "no track" placeholder. A real
                // text arriving while the service is stopped blanks the title instead, unless the
                // placeholder is showing: for example, stopped with "Track A" shown and "Track B"
                // arriving, the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action)) {
                // Playback errors reuse the title line to show their message; an ERROR broadcast
                // without a message extra changes nothing.
                String message = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the result broadcasts of SetRingtoneService while the activity is started;
     * neither the success nor the error action changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Handles results from Audio272198_PlaylistManager. The playlist itself is not in the intent:
     * both the loaded and the expanded branches fetch it from the manager's static
     * getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resync must be computed before the playlist field is replaced below: it is true
                // when the service has no playlist or holds one isSameAs the old playlist, so the
                // new playlist takes over the service only when the service was idle or already on
                // this activity's list.
                boolean resync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The saved preference modes overwrite whatever shuffle and repeat modes the
                // loaded playlist carried, so the user's last choice wins over the stored playlist
                // file.
                RepeatMode saveRepeatMode = loadRepeatMode();
                ShuffleMode saveShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio272198_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // syncPlaylist carries the service's current index and playback state over to
                    // the new instance and hands it to the service; the list, mode icons and a
                    // save request to the manager follow.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    savePlaylist();

                    // When resync holds, the service is given the new playlist again with
                    // startIndex reset to 0, even if syncPlaylist returned early because the
                    // service held a different playlist.
                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updateUi does not start blinking, so a paused track of this playlist needs
                    // startBlink here to keep the paused cue after reloading.
                    updateUi();
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED arrives when no usable saved playlist exists, for example
                // one older than the age limit passed by loadPlaylistFromManager; expanding
                // rebuilds it from the resource arrays and shows the spinner.
                expandPlaylist();   // Just expand the playlist instead of trying to load it
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner stops even when no playlist came back.
                boolean resync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode saveRepeatMode = loadRepeatMode();
                ShuffleMode saveShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio272198_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModes();

                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopProgress();
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as a PlaylistStatus enum name; valueOf throws for an
                // unknown name. Only ERROR_EXPANDING stops the spinner, since expandPlaylist is
                // what started it; saving and loading errors are ignored.
                String statusName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Background color for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int toolbarColor;           // for music controls background
    /**
     * Mirror of the title text last passed to setTrackTitle. It is saved in the instance state and
     * compared against the "no track" string to decide whether a new title may overwrite the
     * current one.
     */
    private String statusText;
    /**
     * Set from the binder's serviceReference in onServiceConnected and cleared only in onDestroy,
     * so it can stay non-null after a disconnect; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cache service connection and disconnect or onStop; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states started after the cache service connects; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog each time that dialog is shown.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * restored by a posted scrollTo after recreation; showTrackInfo resets it to 0 for a new
     * dialog.
     */
    int infoScrollY;
    /**
     * The six info strings are the text of dialog 2; setTrackInfo fills them, onSaveInstanceState
     * keeps them, and an empty or null value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as a Parcelable so a
     * recreated activity can resume, and onCreate shortens the playlist age limit to 0 when it
     * comes back.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI equal to this value skips the metadata lookup in onPrepareDialog; it is saved
     * and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; then the playlist is
     * loaded, expanded and saved through the manager rather than built directly, and onStop and
     * onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both ready; onServiceConnected
     * and refreshList consume it and clear it.
     */
    private boolean startPending;
    /**
     * Set when a configuration change retains a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view becomes the spinner. It is null until the options menu
     * exists, and also when needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * through startProgress, and stopProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; it is set true for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onCreate restores it to pick a 0 playlist age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this screen for ActivityStyleUtils, looked up once in onCreate while still -1; the
     * share fallback uses it to get the screen title.
     */
    int screenIndex = -1;
    /**
     * The pending request code (1 ringtone, 2 notification sound, 3 alarm) and list position
     * survive the permission dialogs and system screens; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a fresh message replaces the text of the visible one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    // Semi-transparent white until the toolbar theme colors are known.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true on connection; serviceBinding marks that bindService was called.
     * onStart binds only while both are false, and onStop unbinds when either is true, then resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu entries are added and whether the matching
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as
     * dialog updates, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshList first runs with the service and playlist ready consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service; on connect it reconciles this activity's playlist with the
     * one the service holds and runs any queued autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // serviceBinding is not cleared here; it stays true until onStop resets both flags, so
            // onStart does not bind a second time while connected.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateUi();

            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Sync playlist
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSameAs ours is adopted as our instance so
                // both share one current index and state; a non-empty different playlist is left
                // playing untouched; an empty or missing one is replaced by ours without
                // auto-start.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Use the audio service's copy of the playlist.
                        playlist = audioServicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter switches to the service's instance too, so the rows show
                        // that instance's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A launch-time autoplay index wins over startPending, and both are cleared after
                // use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                }
                else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            // Mode icons are redrawn from the preference values, not from the service's playlist.
            refreshModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat", loads
     * "Audio272198_cache.dat", and only then launches CacheSyncTask, whose background thread reads
     * this activity's fields directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio272198_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio272198.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes the next onStart bind again; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible; because blinkVisible
     * starts false, the first tick after activity creation hides the label. The tick interval is
     * set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView statusView = currentTimeView;

            if (statusView != null) {
                statusView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and re-posts itself on the seek bar every 1000 ms while the
     * service reports playing, so the chain ends on the first tick after playback stops or once
     * the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 means the service has none; ProgressBar clamps the -1
                        // to 0, and the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Parent activity class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared static ParentChecker with this activity and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the timer can leave the label on its hidden phase, so it is forced visible; nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, set before the
     * SAVE request starts; only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.action.SAVE", null, this, Audio272198_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272198_playlist.json");
        Audio272198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPause(boolean playing) {
        // The pause button shows only when the service is playing and its playlist is this one;
        // for example, another activity's playlist playing gives playing true but isPlayingCurrent
        // false, so play is shown.
        boolean showPause = playing && isPlayingCurrent();

        // The buttons are looked up lazily because this can run before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here keeps the pause button visible; it is hidden only when the play
                // button shows.
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateUi() {
        // Looked up on every call because onStop nulls seekBar. When the service plays this
        // playlist, the controls are filled from it; otherwise everything resets to the
        // placeholder and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view is not cached,
                    // there is no title text, or the placeholder shows; playTrack nulls titleView
                    // to force this refresh, while a now-playing text from a broadcast is
                    // otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText = "0:00";

                    // getPosition returns -1 when no position is known; the seek bar then shows 0
                    // and the label "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTimeText);

                    String totalTimeText = "0:00";
                    // A duration of -1 likewise shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTimeText);

                    // The once-a-second progressUpdater chain is started only while playing; a
                    // paused track shows a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags act, and a
                // seek is sent on each progress change during the drag, not on release; if another
                // playlist is playing, only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }

                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else {
                // Without the service, or with another playlist playing, the seek bar is disabled
                // and reset, the title shows the placeholder, and the list is redrawn so no row
                // appears as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any deferred request, so a later
     * onCreateOptionsMenu will not show it again.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // Looked up again because onStop sets seekBar to null.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * If the menu is not created yet, the request is deferred through startProgressWhenReady. For
     * example, onCreate during an expansion finds refreshItem null, sets the flag, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, unlike the per-activity
     * getPreferences that holds the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference defaults to OFF. result stays null only if getPrefs returns null; then the
     * playlist's mode, else the service's mode, else OFF is used. valueOf throws if a stored name
     * is not a RepeatMode constant.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString(STATE_REPEAT_MODE, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatModeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            result = RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL at each
     * fallback step.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString(STATE_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(shuffleModeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            result = ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Reads both modes from preferences and redraws their indicator icons.
     */
    private void refreshModes() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist; restores the saved
     * scroll position; then runs a pending autoplay when the service is present. Without a
     * playlist or service it returns early, leaving autoPlayTrack and startPending for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Reset the adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            recyclerView.setAdapter(new PlaylistAdapter(this, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row_audio272198));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity-private preferences written by saveScrollState
        // and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Playback starts only when the service is preparing, or paused on a different
            // playlist. For example, autoPlayTrack 3 with the service paused on another list plays
            // track 3; with the service idle the request is dropped without playing.
            if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (startPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }
        else {
            return;
        }

        // Reached after either autoplay branch, so a start request is consumed even when it did
        // not start playback.
        startPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's state
     * name and current index. commit writes synchronously; onPause and the refresh action call
     * this.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_LAST_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used throughout to decide whether service events and transport controls apply to
     * this activity: the service exists, a playlist exists, and the service holds a playlist
     * isSameAs it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the share text. For example, title "Song", album "Live", year "Y" and no artist gives
     * "Song (Live, Y)"; a shareable item then appends a space and its URI. Without a title the URI
     * alone is used, and a null item gives "". The result is formatted into the listening_to
     * string.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean appendArtist = artist != null && artist.length() > 0;
                boolean appendAlbum = album != null && album.length() > 0;
                boolean appendYear = year != null && year.length() > 0;

                if (appendArtist || appendAlbum || appendYear) {
                    title += " (";

                    if (appendArtist) {
                        title += artist;

                        if (appendAlbum) {
                            title += ", " + album;
                        }

                        if (appendYear) {
                            title += ", " + year;
                        }
                    }
                    else if (appendAlbum) {
                        title += album;

                        if (appendYear) {
                            title += ", " + year;
                        }
                    }
                    else if (appendYear) {
                        title += year;
                    }

                    title += ")";
                }

                label = title;

                if (item.isShareable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 24*60*60*1000 = 86,400,000 ms normally and 0 when track
     * info was being shown or fetched.
     */
    private void loadPlaylistFromManager(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
        Intent loadIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.action.LOAD", null, this, Audio272198_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272198_playlist.json");
        loadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's static slot with a playlist carrying folder, source, modes and owner
     * class but built without the track resources, then asks the manager to expand the four
     * resource arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272198_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Audio272198/playlist_755236_647135_272198";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio272198_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272198_track_files);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272198_track_titles);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272198_track_descriptions);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272198_track_types);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272198_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers must pass only the ringtone, notification or alarm type.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The view is looked up lazily and the call does nothing if the layout has no such view;
     * setCurrentTime below works the same way.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Null or empty text is ignored; the single Toast is created on first use and reused after
     * that.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and must switch on which; back or an outside touch
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * The code and position are stored before the dialog shows. OK opens the system write-settings
     * screen with request code 50, and onActivityResult continues the chain; Cancel, back or any
     * other button clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A null TelephonyManager counts as having a phone; a device reporting PHONE_TYPE_NONE cannot
     * take a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and not a ringtone on a phone-less device. Only then are the item, folder and type
     * sent to SetRingtoneService; each failure shows its own long toast.
     */
    private void setRingtone(int position, int ringType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", ringType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three paths. Denied with rationale: a confirm dialog leads to the system request. Denied
     * first time: the system request, answered in onRequestPermissionsResult. Granted: the sound
     * is set at once and the pending state cleared. The code and position are stored first so the
     * asynchronous paths can finish the job.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio272198.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {  // First time asking
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has been granted.
            int ringtoneType;

            // Request codes match the context menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm; any other code only clears the pending state.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The local playlist's index is set first, so the list shows the selection even when playback
     * cannot start. The play intent is sent only when the adapter has an item at that index and
     * the service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes updateUi take the title from the service again for the new
            // track.
            titleView = null;

            // If not bound, for example after a disconnect that kept the reference, the same play
            // intent is used to bind; the UI then refreshes in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateUi();
        }
    }

    /**
     * Builds the controls and list, restores dialog and spinner state, records a launch-time
     * autoplay, then either waits for the playlist manager or builds the playlist directly, before
     * adding the ad and applying the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272198_activity_title);

        // Music controls.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(-1), the value of View.NO_ID, leaves the inflated layout's own root id
        // unchanged.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();

            if (inflatedView == null) {
                // Hide music controls
                controls.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Playlist.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; -1 marks that no index is known yet.
        if (screenIndex == -1) {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // saved state
        boolean showingTrackInfo = false;
        boolean haveTrackInfo = false;

        // Restores the track info dialog data, the status text (applied to the title at once), the
        // spinner flags and whether the playlist is expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set up auto-play if requested
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh launch; a recreated activity ignores
            // it, so rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AutoPlayTrack, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;

        // If the manager is idle, expandable resources start a load with a 24-hour limit (0 while
        // info is shown or fetched), and anything else is built from the arrays right away. If the
        // manager is busy, its broadcast will deliver the playlist, and only an expansion shows
        // the spinner.
        if (!Audio272198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272198_track_types,
                    R.array.Audio272198_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromManager(!showingTrackInfo && !haveTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = "Audio272198/playlist_755236_647135_272198";

                // Add the playlist.
                builder = builder.withResources(this,
                        R.array.Audio272198_track_files,
                        R.array.Audio272198_track_titles,
                        R.array.Audio272198_track_descriptions,
                        R.array.Audio272198_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On recreation the flags come from the saved bundle instead; only a fresh launch
            // evaluates the resources here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272198_track_types,
                        R.array.Audio272198_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio272198_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Allow user to control the volume from closed activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an ad to the activity.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember initial screen rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may give null, in which case rotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is ignored and the permission rechecked; if granted with a pending request, the chain
     * continues to the storage step with the saved code and position. Super handles all codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else { // Permission rejected
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For codes 1 to 3 an empty result array means the request was cancelled. On grant the list
     * position comes from pendingItemIndex, saved before the request; for example, code 2 granted
     * sets the notification sound for that row. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;

        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
                        case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
                        default: ringtoneType = RingtoneManager.TYPE_ALARM; break;
                    }

                    setRingtone(pendingItemIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Managed dialogs: id 2 shows track info through infoView, and id 3 is an indeterminate
     * progress dialog shown while info is fetched. Closing dialog 2 clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For id 2 it fills the sections from the info fields; for id 3 it
     * starts the lookup that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider line and a text; all three are shown when the value is
                // non-empty and gone otherwise.
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays scrollTo until the dialog's views are laid out, so
                            // the saved offset applies to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Streams, app assets and other URIs each take a different lookup; each task gets a
            // callback holding this activity and the item.
            final AudioItem item = pendingItem;

            if (item != null) {
                // A stream gets a Shoutcast lookup only when its URI differs from lastBadHtml;
                // otherwise the dialog opens with the item's title and description only.
                if (item.source.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio272198StreamInfoCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    pendingItem = null;
                    // The fallback is posted to the handler so the dialog switch happens after the
                    // current showDialog call returns.
                    handler.post(new Audio272198TrackInfoFallback(this, item));
                    return;
                }

                // The tag tasks deliver their result on the UI thread.
                pendingItem = item;

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio272198TrackInfoCallback(this, item));
                    infoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder and URI joined with "/", or the
                        // URI alone when the folder is null or empty; for example folder "F" and
                        // URI "a.mp3" give "F/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // openFd throws IOException when, for example, the asset cannot be found;
                        // the info dialog then opens with only the item's title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio272198TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Anything not a stream and not an asset is read by HttpInfoTask from its URI.
                HttpInfoTask task = new HttpInfoTask(new Audio272198TrackInfoCallback(this, item));
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Nothing is pending, so the progress dialog is closed again with an error toast;
            // posted so it runs after showDialog has finished.
            if (handler != null) {
                handler.post(new Audio272198TrackInfoError(this));
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner request is applied now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This passes the inflater, the menu and false to a MivorioActivity overload, not to the
        // standard onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entries that match the saved modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and repeat modes other than ONE_TRACK and ALL_TRACKS check
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(id);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and persists it; a
     * toast is shown only for a non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * The final setColorFilter replaces any filter set inside the switch, so ALL_TRACKS and
     * ONE_TRACK end up tinted activeColor and OFF inactiveColor; only the drawable tells ONE_TRACK
     * apart.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = inactiveColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist gets the mode
     * too, and is shuffled again only when there is no local playlist or it does not match the
     * local one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String showMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.matches(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            int color = inactiveColor;

            // SHUFFLE keeps whatever drawable is set and only changes the tint to activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the placeholder
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The parameter shadows the field, and matches below is tested against the field. If the
     * service plays a matching list, only the playback state is copied; if it plays a list
     * isSameAs the parameter, the current track is carried over; any other list makes it return
     * early. The service then receives the parameter.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // Playlist.prepare is a static call made before the comparisons below.
            Playlist.prepare();

            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    // The service is playing a different playlist; leave it alone.
                    return;
                }

                // The service's index is trusted only if the item there is the service's current
                // item; otherwise the current item is searched in the new list by item, then by
                // URI. For example, current item found at 2 in the new list sets index 2; an index
                // not valid in the new list leaves its index unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    index = -1;

                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);

                        if (index == -1) {
                            index = playlist.indexOfUri(audioItem.uri);
                        }
                    }
                }

                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * With stream status, the title becomes the item title, a blank line and the song title (or
     * just the item title if the song title is empty), and the status text lists online state,
     * current and unique listeners, peak, max and bitrate. Without it the status text is empty.
     * Artist, album and year stay empty in both cases.
     */
    private void setTrackInfo(AudioItem item, StreamStatus info) {
        if (info != null && info != StreamStatus.empty()) {
            String newLine = System.getProperty("line.separator");

            infoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

            StringBuilder text = new StringBuilder();

            text.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            text.append(newLine);
            text.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            text.append(newLine);
            text.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            text.append(newLine);
            text.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            text.append(newLine);
            text.append(getString(R.string.metadata_bitrate, info.bitrate));

            infoShoutcast = text.toString();
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
        }
        else {
            infoTitle = item.title;
            infoShoutcast = "";
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
        }

        infoDescription = item.description;
    }

    /**
     * A null URI counts as not new, so no metadata lookup starts for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task state right away, then on the UI thread closes the progress dialog, fills
     * the info fields, resets the scroll to the top and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the list row, set in onCreateContextMenu through menu.add, and the group
     * id selects the action. The menu built in this file adds groups 6 and 1 to 4; the other
     * groups are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // Setting pendingItem before showDialog(3) lets onPrepareDialog start the lookup for
            // this track.
            case 6: {
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.source.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // The request code equals the group id; write-settings access is asked first when
            // missing, then storage.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = getTrackLabel(audioItem);
                            // An empty label falls back to the screen title formatted with
                            // listening_to.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Builds a play intent for AudioService holding the row, playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist. The play intent is
            // wrapped in a PendingIntent and handed to the download, so playback starts from the
            // downloaded file. Each PendingIntent gets an IdGenerator request code, because
            // PendingIntents that differ only in extras count as equal.
            case 11: {
                // Download and play
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(position);

                // Only remote, non-stream items can be downloaded; anything else is accepted
                // silently.
                if (audioItem == null || !audioItem.isRemote() || audioItem.source.isStream()) {    // don't allow download as streams
                    return true;
                }

                int playCode = IdGenerator.next();
                Playlist playPlaylist = playlist;
                String title = audioItem.title;
                intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

                if (playPlaylist != null) {
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", playPlaylist.id);
                }

                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX", Audio272198_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", title);
                }

                Intent loadIntent = Audio272198_PlaylistManager.createLoadIntent(this,
                        "Audio272198_playlist.json");
                PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                PendingIntent autoPlayIntent = PendingIntent.getService(this, playCode, intent, 0);

                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Create download intent.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                } else {
                    intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                // Breaking instead of returning sends this case and 14/15 through the analytics
                // calls at the end.
                break;
            }
            case 12: {
                // Queue for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Queueing also needs a remote, non-stream item; with no bound cache service a
                    // DOWNLOAD intent with autoplay off is sent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {    // don't allow queue streams
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            case 16: {
                // Pause playing
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                // Stop playing
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Reset to beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the row playing in the service, the service seeks to 0 as well; either
                    // way a bound cache service resets the stored progress for that URI, and the
                    // list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid row produces an empty menu. The info entry appears only when the item exists,
        // and the ringtone entry also requires a phone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service even if another one is playing, and starts at the
     * current index or 0. Previous and next go to the service only when it plays this playlist;
     * otherwise only the local cursor moves and the list is redrawn.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // playing a different playlist or not playing at all
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // playing a different playlist or not playing at all
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = loadShuffleMode();

            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode goes to SEQUENTIAL.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {  // Shuffle mode is ON.
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = loadRepeatMode();

            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF, with a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The shuffle items leave handled false, so super also receives them; repeat items count as
     * handled only with a playlist, and refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh: {
                saveScrollState();

                handled = true;
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // A service with a track shares that track, even from another playlist: its title
            // unless it is the placeholder, then its URI if shareable. Otherwise the local current
            // item's label is used, and an empty message falls back to the screen title.
            case R.id.share: {
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getTrackLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it later.
        saveScrollState();
        retaining = false;
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED runs the expansion again,
     * SAVED reloads a saved playlist no older than 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio272198_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(24 * 60 * 60 * 1000);  // update expired playlist on service
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add an ad to the activity.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops any running info lookup and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, binds the
     * cache service if needed, and registers each receiver once (the fields are nulled in onStop);
     * updateUi then shows placeholders until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set, and the live scroll offset is read only while the
        // info dialog shows; these keys must match the ones onCreate reads.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views so they
     * are looked up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if not saving or expanding.
        if (playlistExpandable && !Audio272198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop synching cache
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that has not connected yet is unbound too, since bindService already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again on the next use; the other views stay
        // cached.
        titleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means: use the toolbar theme's primary color if the theme attribute resolves, else keep
     * the current activeColor (initially 0xDFFFFFFF). inactiveColor is derived from it through
     * getIconColor, or equals it without a theme. Transport buttons and texts get the active tint;
     * shuffle and repeat get the inactive tint until their icons are redrawn.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // No color given; use the toolbar theme's color.
            int themeAttr = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                // Get the style for the toolbar theme.
                int toolbarThemeId = ThemeUtils.getStyleTextColor(this, themeAttr);

                // Get the color associated with the toolbar theme style.
                textColor = ThemeUtils.getPrimaryColor(toolbarThemeId);
                this.activeColor = textColor;
            }
        }
        else {
            this.activeColor = textColor;
        }

        // Get a tonal variation.
        this.inactiveColor = activeColor;

        int themeAttr = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            // Get the style for the toolbar theme.
            int toolbarThemeId = ThemeUtils.getStyleTextColor(this, themeAttr);
            inactiveColor = ThemeUtils.getIconColor(toolbarThemeId, activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A bgColor of -1 leaves the controls background unchanged; the text color, including -1, goes
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; a missing service or an empty name gives false.
     */
    private boolean isCachedFile(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Runs on a background thread reading the activity's playlist and services through the
     * activity field, which must be set before execute. It returns true when any cache entry
     * changed, and then the list is redrawn unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio272198 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Reconciliation needs both a playlist and a cache service; otherwise the task
                // returns false and nothing is redrawn.
                boolean keepCache = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isCacheQueueEnabled();
                int count, i;
                String uri;

                // With the service present, each tracked item is checked: a cached entry whose
                // file is gone or whose cache is disabled becomes uncached, and a DOWNLOADED entry
                // becomes cached or resets to NONE. Queued items may start downloading, and a
                // stale PLAYING or STREAMING entry becomes STOPPED.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item so the isSameTrack checks still have an item to compare.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        boolean isCurrent = false;

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                CacheItem.CacheState status = cacheItem.state;

                                if (cacheItem.cached) {
                                    boolean canUseCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (!canUseCache) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (canUseCache) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read again after the updates above before the queue
                                // and playing checks.
                                status = cacheItem.state;

                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track on this playlist gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState status = null;

                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()){
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                if (status != null) {
                                    activity.cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run. Entries needing no change skip
                    // ahead with continue, so changed is set only after an update: for example,
                    // cached with its file present is skipped, while DOWNLOADED always counts as
                    // changed.
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                CacheItem.CacheState status = cacheItem.state;

                                if (cacheItem.cached) {
                                    boolean canUseCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (!canUseCache) {
                                        activity.cacheService.setCached(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (canUseCache) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw when cancelled or when nothing changed; recyclerView and its
            // adapter may still be unset.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
