/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, while the actual playback is done by AudioService, which the screen binds to and
 * drives through start-service intents. The track list either comes straight from resource arrays
 * or is loaded, expanded and saved by Audio281530_PlaylistManager, which reports back through
 * local broadcasts that replace the playlist field and hand it to the service. A separate
 * AudioCacheService binding runs CacheSyncTask, which matches the stored cache records against
 * files on disk and against what is playing now. onStart binds both services and registers three
 * receivers, and onStop undoes each step, so every binding and registration lasts only while the
 * screen is visible. Long-pressing a row opens a context menu that can set a track as ringtone,
 * notification or alarm sound through SetRingtoneService after the needed permissions are granted,
 * share it, or fetch track information into a dialog.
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
import android.graphics.Color;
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

/**
 * Acts as the click listener for the control buttons and as the row click and context-menu
 * listener for PlaylistAdapter. The playlist field is the model shared by the adapter, the service
 * handoffs and the cache sync. audioService is null until the binding completes, and most actions
 * silently do nothing before that.
 */
public class Audio281530 extends MivorioActivity
    implements View.OnClickListener
    , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * The MENU_CONTEXT values are used as menu group ids, while each menu item's id carries the
     * track position, so onContextItemSelected switches on the group id and reads the track from
     * the item id. Only groups 1, 2, 3, 4 and 6 are added by onCreateContextMenu, but the handler
     * also accepts 11 to 19.
     */
    private final int MENU_CONTEXT_RINGTONES = 1;
    private final int MENU_CONTEXT_NOTIFICATION_SOUNDS = 2;
    private final int MENU_CONTEXT_ALARM_SOUNDS = 3;
    private final int MENU_CONTEXT_SHARE = 4;
    private final int MENU_CONTEXT_SHOW_TRACK_INFO = 6;
    private final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private final int MENU_CONTEXT_DOWNLOAD = 12;
    private final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private final int MENU_CONTEXT_PLAY = 14;
    private final int MENU_CONTEXT_PLAY_FROM_BEGINNING = 15;
    private final int MENU_CONTEXT_PAUSE = 16;
    private final int MENU_CONTEXT_STOP = 17;
    private final int MENU_CONTEXT_RESET = 18;
    private final int MENU_CONTEXT_DELETE_CACHE_FILE = 19;
    /**
     * Values 1 to 3 serve as runtime-permission request codes and choose the sound type, both in
     * applyRingtoneWithPermission and in onRequestPermissionsResult. Value 50 is the
     * startActivityForResult code for the system write-settings screen. They share numbers with
     * the menu group ids, but the two sets are never compared with each other.
     */
    private final int PERM_RC_SET_RINGTONE = 1;
    private final int PERM_RC_SET_NOTIFICATION_SOUND = 2;
    private final int PERM_RC_SET_ALARM_SOUND = 3;
    private final int PERM_RC_WRITE_SETTINGS = 50;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism: 2 is the
     * finished track-info dialog and 3 is the progress dialog shown while the information is
     * fetched.
     */
    private final int DIALOG_TRACK_INFO_ID = 2;
    private final int DIALOG_DELAYED_ID = 3;
    /**
     * Current playlist model. It is replaced by the service's copy in onServiceConnected when both
     * describe the same list, and by the manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Track index to start once both the playlist and the service exist; -1 means none. It is used
     * at most once and then reset, either in onServiceConnected or in refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;
    /**
     * Carry the chosen sound type (a PERM_RC value) and the track index across the permission
     * dialogs and activity results. Both go back to -1 on cancel, on denial and after each result
     * is handled, and -1 in either blocks the follow-up in onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track list must be built by the playlist manager instead of read straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Set when refresh progress was requested before the options menu existed, so that
     * onCreateOptionsMenu can show it later; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean retainingForConfig;
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is read back in
     * onSaveInstanceState and applied again in onPrepareDialog, and showTrackInfo resets it to 0
     * for a new track.
     */
    int trackInfoScrollY;
    /**
     * Feature switches for the context menu and the share action. All are true here, and each is
     * checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Both flags together keep onStart from binding a second time while a bind is still in
     * progress, and onStop unbinds when either is set, because bindService was already called once
     * serviceStartRequested is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Audio UI elements
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Also used by savePlaybackState to find the first fully visible row and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager; onStart creates and registers it, and onStop unregisters it and sets it to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starting tints, replaced by applyToolbarColors before any icon is drawn with them.
     * activeColor is used for the play controls and for indicators that are on, inactiveColor for
     * indicators that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Phase of the blinking time display, flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Text of the track-info dialog's sections, filled by showTrackInfo and kept in the saved
     * state so that a recreated dialog shows the same content. An empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. A non-null value in the saved state tells onCreate
     * that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewBadHtml. A stream whose URI equals it skips the metadata request
     * and shows the fallback directly. It is volatile because it can be read on threads other than
     * the main one.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text shown instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Created during activity construction, so it posts to the main thread; showTrackInfo and the
     * track-info fallbacks rely on that to touch views.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * On each tick the current-time view takes the opposite visibility. Because blinkVisible
     * starts false, the first tick hides the time, the second shows it, and so on until
     * stopTrackTitleBlink makes it visible for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Index of this screen in the app's screen list, computed once in onCreate and used for the
     * share fallback title.
     */
    int screenIndex = -1;

    /**
     * Live service object once bound; it is not cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;

    // The service connection callback will get us an AudioService object, with which we
    // can fetch the current state of the playlist
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder returned by AudioService is expected to be a ServiceBinder; the null
            // checks after this line cover a reference that yields no service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls first reflect whatever the
            // service is doing right now.
            refreshPlaybackUi();

            // A paused service blinks the time, which refreshPlaybackUi does not start.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: a service without a playlist takes ours without starting; a service
            // already holding the same playlist becomes the source, and the adapter is switched to
            // its copy so rows show its live state; a service playing some other list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist, so set the service's playlist to us
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex to 0 and turning auto-start off hands the playlist over
                    // without starting playback; only the autoplay step below or a user action
                    // starts it.
                    audioService.startIndex = 0;
                    // don't auto-start playing
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // the service already plays our playlist, so use its copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    // don't auto-start playing
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we were told to autoplay a specific track, start playing it.
                if (autoPlayTrack >= 0) {
                    // Both autoplay requests are cleared after use, so a later
                    // refreshPlaylistAdapter call does not start the same track again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Icons follow the saved preferences rather than the service, because getShuffleMode
            // and getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last object until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor to trackIndex, then asks the service to play that track. The item
     * is looked up through the adapter, so without an adapter, or with an index it has no item
     * for, only the cursor moves. Without a bound service nothing is played either.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = adapter.getItem(trackIndex);
        }

        if (playItem != null) {
            // get the audio service started if it isn't
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // don't auto-start playing
                audioService.setAutoStart(false);

                // The action and target class come from the service object itself; TRACK_INDEX
                // tells the service which entry of the playlist it was just given to start.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached view forces setTrackTitle to look the title view up again,
                // and it lets refreshPlaybackUi replace the shown title with the service's track
                // title.
                titleView = null;
                // When not yet bound, the same intent is used to bind, and onServiceConnected
                // later refreshes the controls; when bound, they are refreshed at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    // Bind to the running audio service so we can get status updates
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private CacheBinding cacheBinding;

    /**
     * On connect it selects the shared cache file and loads this screen's own cache file before
     * starting a fresh CacheSyncTask, which needs both loaded to check the records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio281530_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio281530.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Polls the service once per second while it is playing and stops rescheduling itself as soon
     * as it is not, or when the service or seek bar is gone. A position of -1 is passed to the
     * seek bar unchanged and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set our toolbar title
        setToolbarTitle(R.string.Audio281530_activity_title);

        // The controls are inflated from a stub. NO_ID as the inflated id keeps the id given in
        // the music_controls layout, which onToolbarSwatchReady later looks up to color the
        // controls area.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewControls = stub.inflate();
            if (viewControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while their fields are still null, so later lookups by
        // updatePlayPauseButtons reuse the same objects.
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
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // The recycler view is used without a null check here and elsewhere, so the audio_main
        // layout has to contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance, because the field starts at -1 and is never reset.
        if (screenIndex == -1) {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // Records whether a track-info fetch was under way when the screen was recreated; together
        // with showingTrackInfo it chooses the playlist load age below.
        boolean savedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key names read here must match the ones written in onSaveInstanceState,
            // including the unusual LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service connects and possibly
            // replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a recreated screen does not replay the request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Never set true in the shown code, so autoplay happens only through AutoPlayTrack.
        autoPlayFirstTrack = false;

        // When the manager is not already busy, the list is either requested from the manager or
        // built right here from resources; when it is busy, only the flags are set and the
        // broadcast it sends later supplies the playlist.
        if (!Audio281530_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist has not been loaded or is not being loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281530_track_types, R.array.Audio281530_track_files);
            if (playlistExpandable) {
                // The playlist has to be expanded, so load the saved copy of it.
                refreshNeeded = true;
                // Passed as the manager's MAX_AGE_MILLISECS. It is 0 while a track-info dialog or
                // fetch is being restored, otherwise 86400000 ms, which is 24 hours.
                long timeoutMilliseconds = 0;
                if (!showingTrackInfo && !savedGettingTrackInfo) {
                    timeoutMilliseconds = 86400000L;
                }
                loadPlaylist(timeoutMilliseconds);
            } else {
                // Audio safely contained in our .apk, read it directly from static resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio281530/playlist_755236_647135_281530";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio281530_track_files
                        , R.array.Audio281530_track_titles
                        , R.array.Audio281530_track_descriptions
                        , R.array.Audio281530_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, so a new screen starts
                // with the last choice made.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter on first use and may start the requested autoplay if the
                // service is already connected.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is either already being loaded or expanded.
            if (savedInstanceState == null) {
                // Only on a fresh start, because a recreated screen already got both flags from
                // the saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio281530_track_types, R.array.Audio281530_track_files);
            }
            // Progress is shown only for expansion; a plain load in progress shows nothing.
            if (Audio281530_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Keep our own volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is stored once here and not refreshed later.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // Color.WHITE is a sentinel meaning derive the tint from the toolbar theme, which is also
        // how onToolbarSwatchReady passes it on.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Chooses activeColor from the given color, or from the toolbar theme's text color when WHITE
     * is passed, then derives inactiveColor from the theme and activeColor. If the theme attribute
     * is missing, a WHITE request keeps the earlier activeColor and inactiveColor ends up equal to
     * it.
     */
    private void applyToolbarColors(int itemColor) {
        if (itemColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                itemColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleTextColor(this, toolbarTheme));
                activeColor = itemColor;
            }
        } else {
            activeColor = itemColor;
        }
        this.inactiveColor = activeColor;
        final int toolbarTheme1 = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme1 != 0) {
            this.inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getStyleTextColor(this, toolbarTheme1), activeColor);
        }

        // Play, pause, prev, next and both time labels and the title get the active tint; the two
        // indicators start with the inactive tint and are recolored by updateShuffleIcon and
        // updateRepeatIcon.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs every time the screen becomes visible again, pairing with onStop: reads the player
     * type, binds the audio and cache services, registers three local receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // START is the bind action; with BIND_AUTO_CREATE the service is created if needed but
            // not started, and playback still needs a later play intent.
            Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound becomes true only inside the connection callback, so it stays false
        // until the cache service has connected.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            // filter to get notifications from the audio service about changes in playback state
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");

            // An intent with no categories still matches this filter; one that carries categories
            // matches only if all of them are DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date from whatever service state is already known, before any
        // broadcast arrives.
        refreshPlaybackUi();
    }


    /**
     * Runs once per cache-service connection on a background thread, reading the activity's
     * playlist and both services directly. It makes each tracked item's cache record agree with
     * the files present and with what is playing now, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio281530 activity;

        /**
         * Resolves the cache file name to a full path through the cache service and checks that
         * the file exists; null or empty names, or a missing service, count as not cached.
         */
        private boolean isCached(final String filename) {
            if (activity.audioCacheService != null
                && filename != null && filename.length() > 0) {
                String completeFilename = activity.audioCacheService.getFilePath(filename);
                File file = new File(completeFilename);
                boolean fileExists = file.exists();
                return fileExists;
            }
            return false;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When auto-cache is off, every cached record below is treated as not cached; when
                // queueing is off, queued downloads are not started.
                boolean allowAutoCache = CacheSettings.isAutoCacheEnabled();
                boolean allowCacheQueue = CacheSettings.isCacheQueueEnabled();
                if (activity.audioService != null) {
                    // we have an open connection to the audio service
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled on every step stops the sweep soon after onStop cancels
                    // the task.
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem checkItem = activity.playlist.getItem(x);
                        if (checkItem == null)
                            continue;
                        String uri = checkItem.uri;
                        boolean itemIsCurrent = checkItem.isSameTrack(currentPlaylistItem);
                        // correct state of items in playlist
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked cached whose file is gone, or with auto-cache off,
                            // is flipped to not cached.
                            if (cacheItem.cached) {
                                // use cache state to force disabled or enabled state
                                boolean cached = allowAutoCache && isCached(cacheItem.filename);
                                if (!cached) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Change the cache state from finished state to the cached state
                                boolean cached = allowAutoCache && isCached(cacheItem.filename);
                                if (cached) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is taken from the record fetched at the start of this
                            // step. Queued remote files are started only when they are not
                            // streams, and a PLAYING or STREAMING mark on any track other than the
                            // one playing now is reset to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (allowCacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (checkItem.isRemote() && !checkItem.source.isStream()) {
                                    activity.audioCacheService.startDownload(checkItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playing || !itemIsCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The track that is playing now is always stamped with the service's live
                        // state, tracked or not, so its row shows streaming, playing or paused.
                        if (playing && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks are done, and playing states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem checkItem = activity.playlist.getItem(x);
                        if (checkItem == null)
                            continue;
                        String uri = checkItem.uri;
                        // correct state of items in playlist
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // use cache state to force disabled or enabled state
                                boolean cached = allowAutoCache && isCached(cacheItem.filename);
                                // A record still backed by a file is skipped without counting a
                                // change, and records in any state other than DOWNLOADED are
                                // skipped the same way.
                                if (cached) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Change the cache state from finished state to the cached state
                                boolean cached = allowAutoCache && isCached(cacheItem.filename);
                                if (cached) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which redraws the list only when it is
            // true.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (isCancelled() || changed == false) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service always gets this screen's playlist before playing, and TRACK_INDEX
                // is the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            {
                // When the service plays this list the step goes through it; otherwise only the
                // playlist cursor moves and the rows are redrawn, so the next Play starts from the
                // new position.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming each new mode.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the controls. Every broadcast is ignored
     * while the service is playing a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                // The STATE extra must be exactly the name of a PlaybackState constant, because
                // valueOf maps it by name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: the service's title is shown, the pause
                    // button appears, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        break;
                    // The time starts blinking only on pause and is made steady again by
                    // Preparing, Playing and Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default: break;
                }

                // Each state change redraws the rows so the list can mark the track being played.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same unit as the seek bar and TimeFormat use, so
                    // one value feeds both.
                    int seekPosition = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. While the service is stopped, any other
                // text is replaced by a blank, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) { // not playing
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered while visible, but both actions are accepted without any effect on the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the current
     * one, a missing saved copy starts an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager loaded the playlist.  Get and use it.
                boolean serviceHadSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // The preferences win over whatever modes were stored in the loaded copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio281530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service, keeping its current track selected when
                    // the service already had the same list.
                    mergeWithSpecific(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the merged list to our cache
                    savePlaylist();

                    // This repeats the handover done in mergeWithSpecific, so the service ends up
                    // with the new list whenever it had the same list or none.
                    if (serviceHadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // The blink restarts because refreshPlaybackUi does not start it for a paused
                    // service.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager expanded the playlist.  Get and use it.
                boolean serviceHadSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio281530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithSpecific(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHadSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is mapped by name onto PlaylistStatus, and only an expansion
                // error affects the screen.
                String text = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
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

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Set up the context menu
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_CONTEXT_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_CONTEXT_NOTIFICATION_SOUNDS, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_CONTEXT_ALARM_SOUNDS, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int trackIndex = aItem.getItemId();

        Intent shareIntent;
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (aItem.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch when that dialog is shown.
                case MENU_CONTEXT_SHOW_TRACK_INFO:
                    // get track info for the track at index trackIndex.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.source.isStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_DELAYED_ID);
                        }
                    }
                    break;
                // The system write-settings grant is checked first; when missing, the user is sent
                // to settings, and onActivityResult continues with the storage permission.
                case MENU_CONTEXT_RINGTONES:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERM_RC_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(PERM_RC_SET_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_CONTEXT_NOTIFICATION_SOUNDS:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERM_RC_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(PERM_RC_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_CONTEXT_ALARM_SOUNDS:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(PERM_RC_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(PERM_RC_SET_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                // The share intent is started only when a text was built; a missing item or
                // playlist ends in a toast and falls through to the shared return true.
                case MENU_CONTEXT_SHARE:
                    if (shareEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                String text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Only remote files that are not streams are offered. A play intent for this track
                // is wrapped in a PendingIntent and handed to the cache service together with the
                // download, so playback can be started once the file is there.
                case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && !item.source.isStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item.title;
                            Intent playIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX", Audio281530_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent that asks the playlist manager to load the
                            // saved list rides along in the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio281530_PlaylistManager.createLoadIntent(this, "Audio281530_playlist.json");
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent cacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (cacheIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the URI, the
                            // autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, cacheIntent);
                            }
                            else {
                                Intent intentCache = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(intentCache);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Plain download without autoplay, again direct when bound and by intent
                // otherwise.
                case MENU_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && !item.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri);
                            }
                            else {
                                Intent intentCache = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                                startService(intentCache);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both entries do the same thing: play the track through playTrackAt.
                case MENU_CONTEXT_PLAY:
                case MENU_CONTEXT_PLAY_FROM_BEGINNING: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_CONTEXT_PAUSE: {
                    // Acts only when the service holds this same playlist and the row is playable;
                    // the pause intent pauses whatever the service is playing and carries no track
                    // index.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        // don't auto-start playing
                        audioService.setAutoStart(false);

                        shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    break;
                }
                case MENU_CONTEXT_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        // don't auto-start playing
                        audioService.setAutoStart(false);

                        shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                    }
                    break;
                }
                // For the service's own list the service seeks to 0 and the saved progress is
                // cleared; for another list only the saved progress is cleared. Rows are redrawn
                // only if something was reset.
                case MENU_CONTEXT_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean resetTrackInfo = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            // don't auto-start playing
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            resetTrackInfo = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            resetTrackInfo = true;
                        }
                        if (resetTrackInfo) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // naming the URI.
                case MENU_CONTEXT_DELETE_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else {
                                Intent intentCache = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                                startService(intentCache);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * Stores the request as pending, then checks storage write access. With access it starts
     * SetRingtoneService at once and clears the pending values; without it, the permission is
     * requested, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int grantResult = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending PERM_RC value is the permission request code,
                                // which is how onRequestPermissionsResult knows which sound
                                // to set. The three PERM_RC values must therefore stay distinct.
                                ActivityCompat.requestPermissions(
                                        Audio281530.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the permission is requested directly, again with the
                // PERM_RC value as request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // A requestCode other than the three PERM_RC sound values starts nothing, and the
            // pending values are still cleared.
            switch (requestCode) {
                case PERM_RC_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_RC_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_RC_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // This entry only shows a message and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's current track, even when the service is playing another
            // playlist: its title goes inside the listening_to text, followed by the URI when the
            // item allows sharing. Without a service track the playlist's current item is
            // described, and as a last resort the screen title is used.
            case R.id.share: {
                Intent shareIntent;
                String shareText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String trackText = audioService.getTrackTitle();
                    if (trackText != null
                            && trackText.length() > 0
                            && !trackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                // The scroll position and playback state are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and only when the service
     * plays this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same list as this
     * screen's, as decided by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the stored scroll row and track survive the process being
        // killed.
        savePlaybackState();

        retainingForConfig = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the screen comes back from being stopped. A manager holding an expanded list
     * re-expands it; one holding a saved list reloads it with a 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio281530_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reverses onStart: saves the playlist unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio281530_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStartRequested is enough to unbind, because bindService was already called once
        // it is set.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound= false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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

        // Dropping these views makes the next setTrackTitle and refreshPlaybackUi look them up
        // again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Asks the manager service to load the saved JSON playlist; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeoutMilliseconds) {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.action.LOAD", null, this, Audio281530_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio281530_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliseconds);
        startService(intent);
    }

    /**
     * Puts a fresh, track-less playlist with the current modes into the manager, then asks it to
     * fill that list from the four resource arrays and save it afterwards. The answer comes as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281530_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio281530/playlist_755236_647135_281530";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio281530_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281530_track_files);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281530_track_titles);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281530_track_descriptions);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281530_track_types);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio281530_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Shows refresh progress, or remembers to do so once the menu item exists
    private void startRefreshProgress() {
        // When the refresh item exists, its action view becomes the spinner; otherwise
        // progressWhenReady tells onCreateOptionsMenu to do it later.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;

    }

    private void stopRefreshProgress() {
        // Clearing the action view restores the normal refresh icon, and the pending request is
        // dropped too.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;

    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest title.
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
     * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
     * to the row stored by savePlaybackState (0 if none). A pending autoplay runs only when the
     * service is preparing, or paused on a different playlist; the request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio281530));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay pending, the method ends here.
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void mergeWithSpecific(Playlist list) {
        // Playlist.prepare runs before the comparison below.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches, only the playback state is copied. When
                // it is a different list altogether, the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Uses the service's index if it still points at the track being played.
                    // Otherwise the track is searched in the new list, by item and then by URI.
                    // Example: service index 3 with a different current item found at 5 gives
                    // index 5; an item not found gives -1, which leaves the list's index
                    // untouched.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so a fresh service always gets the
            // list.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * One named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so the playlist and service fallbacks are reached
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SEQUENTIAL and unknown modes reset the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Show 'shuffle on' in the indicator icon.
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each when switching
     * to SHUFFLE. The service's list is shuffled only when it does not match ours, so a list
     * shared by both is not shuffled twice. The mode is then saved and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String message) {
        // Update the shuffle mode that the playlist uses
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }

        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = playlist != null
                        ? !temp.matches(playlist)
                        : true;
                if (shuffled) {
                    temp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Unknown modes share the OFF branch. Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS
     * tells itself apart from OFF by the active tint alone.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint set from the theme's primary color is replaced by the next line.
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and saves the mode; the
     * toast appears only for a non-empty message, so menu choices passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        {
            updateRepeatIcon(repeatMode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter; the SAVE intent carries only the
     * file name and relies on that value being set first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio281530.PlaylistManager.action.SAVE", null, this, Audio281530_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio281530_playlist.json");
        Audio281530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        int listIndex = 0;

        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex != RecyclerView.NO_POSITION) {
                listIndex = firstIndex;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M apps write system settings without a runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the user to grant the system write-settings access. OK opens the settings page for this
     * package, and cancel or back clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                        // The result comes back through onActivityResult under
                        // PERM_RC_WRITE_SETTINGS. The pending fields set above carry the track and
                        // request code across.
                        startActivityForResult(permissionIntent, PERM_RC_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case PERM_RC_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
        }
        return hasPhone;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_RC_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_RC_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_RC_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Views are looked up once and then reused; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Needs writable external storage and a valid track. Streams are refused with a toast naming
     * the sound type, and a ringtone is refused on devices without telephony. The item, playlist
     * folder and sound type go to SetRingtoneService, which reports back through the RINGTONE_SET
     * or ERROR broadcasts.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        String title = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            // We can only read the media
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            // We can neither read nor write the media
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers must pass one of the three handled types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int text = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                text = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281530_activity_title);
    }

    /**
     * Lowercasing the literal gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu statusMenu = shuffleModeItem.getSubMenu();
            if (statusMenu != null) {
                boolean shuffled = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int itemId = shuffled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = statusMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu statusMenu = repeatModeItem.getSubMenu();
            if (statusMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = statusMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    protected void onToolbarSwatchReady(int actionBarBackgroundColor, int actionBarItemColor) {
        if (actionBarBackgroundColor != Color.WHITE) {
            // Paint the controls region to match the toolbar
            toolbarColor = actionBarBackgroundColor;
            LinearLayout audioContainer = (LinearLayout) this.findViewById(R.id.music_controls);
            if (audioContainer != null) audioContainer.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(actionBarItemColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The same click listener gets both buttons and tells them apart by the which argument; back
     * or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                            DialogInterface.OnClickListener clickListener,
                            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the info dialog's content from the item and optional stream status. The work is
     * posted to the main-thread handler, so it may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamStatus finalTrackInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_DELAYED_ID);
                    // The empty check compares by identity with StreamStatus.empty(), so only that
                    // shared instance counts as no data.
                    if (finalTrackInfo != null
                            && finalTrackInfo != StreamStatus.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a non-empty song title the dialog title is the item title, a blank
                        // line, then the song title; without one it is the item title alone.
                        trackInfoTitle = finalTrackInfo.getSongTitle().length() > 0 ?
                                finalItem.title + newLine + newLine + finalTrackInfo.getSongTitle()
                                : finalItem.title;
                        String onlineStatus = getString(finalTrackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                finalTrackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                finalTrackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate,
                                finalTrackInfo.bitrate);
                        // Online status, current and unique listeners, peak, maximum and bit rate,
                        // each on its own line.
                        trackInfoShoutcast = onlineStatus + newLine
                                + currentListeners + newLine
                                + peakListeners + newLine
                                + maxListeners + newLine
                                + bitRate;
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as showing before opening it, so onPrepareDialog fills it
                    // in and onSaveInstanceState records its scroll offset.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text as the title with any artist, album and year in parentheses, then the
     * URI when the item allows sharing. Example: title T, no artist, album B, year 2001 gives T
     * (B, 2001). Without a title only the URI is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                shareText = title;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Even a null item or an empty title and URI still produce the wrapped listening_to text.
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, including when lastBadHtml is null.
     */
    private boolean isNewBadHtml(String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);

                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);

                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);

                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);

                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll happens after the dialog has been laid out;
                        // scrolling earlier would have no content height to use.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  scroller.scrollTo(0, trackInfoScrollY);
                                              }
                                          }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);

                }
            }
        }
        else if (id == DIALOG_DELAYED_ID) {
            // Streams get a metadata request unless their URI was already recorded as bad; assets
            // are read from the APK; all other items use an HTTP request. Each task reports to a
            // callback that leads to showTrackInfo or a fallback.
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isStream()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio281530StreamInfoCallback(this, infoItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { infoItem.uri });
                    } else if (handler != null) {
                        handler.post(new Audio281530TrackInfoFallback(this, infoItem));
                    }
                } else {
                    trackInfoItem = infoItem;
                    Audio281530TrackInfoCallback trackInfoTaskCallback = new Audio281530TrackInfoCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskCallback);
                        trackInfoTask = assetTask;
                        try {
                            String streamUri = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = streamUri;
                            // Asset paths are the playlist folder plus the URI, for example folder
                            // f and URI t.mp3 give f/t.mp3; without a folder the URI is used
                            // alone.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + streamUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio281530TrackInfoFallback(this, infoItem));
                            }
                        }
                    } else {
                        HttpInfoTask httpTask = new HttpInfoTask(trackInfoTaskCallback);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[] { infoItem.uri });
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed again and the failure told.
                if (handler != null) {
                    handler.post(new Audio281530TrackInfoError(this));
                }
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface aDialog, int aWhich) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface aDialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_DELAYED_ID: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next request builds a fresh one; with no task it does nothing.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_DELAYED_ID);
                        }
                    }
                });
                return trackInfoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Acts on the current-time view, not the title. Blinking is stopped only once that view has
     * been looked up.
     */
    private void stopTrackTitleBlink() {
        if (blinkTimer != null) {
            // The time blinks only while paused; stopping leaves it visible once the view has been
            // looked up.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the seek bar up again and either mirrors the service's current track, when it plays
     * this playlist, or resets every control to the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingPlaylist()) { // session has an active play, continue on with it
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only while the view is not yet cached or the status is
                    // empty or no_track, so error messages set by broadcasts stay visible.
                    if (titleView == null
                            || (statusText == null
                            || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second polling is started only while playing; pause and stop states
                    // are covered by broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each refresh. Dragging seeks the service only while it plays this
                // playlist, but the time label follows the finger either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null) ) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else { // nothing of our playlist is playing now
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material argument.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



}
