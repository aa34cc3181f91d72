/*
 * Drives one audio playlist screen. It builds the Playlist straight from resource arrays, or has
 * Audio272170_PlaylistManager load or expand it when the list is expandable, and shows it in a
 * RecyclerView. Playback requests go to AudioService as intents, while state is read back through
 * a bound connection and through local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters them. Service broadcasts only touch the seek bar, times,
 * title and buttons while the service's playlist is the same as this screen's. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist.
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

/**
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener. Row taps arrive in onItemClick, and long presses build their menu in
 * onCreateContextMenu, whose choices come back through onContextItemSelected with the playlist
 * index as the menu item id.
 */
public class Audio272170 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * A value of -1 means no ringtone request is pending. Otherwise it holds the context menu
     * group, 1 to 3, which is also used as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index waiting for a permission answer. It survives the trip to the system
     * write-settings screen, so onActivityResult can resume the same track, and it returns to -1
     * with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Turns true only in onServiceConnected and false in onServiceDisconnected or onStop. Code
     * that needs a live connection checks audioService itself, because onServiceDisconnected does
     * not clear that field.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart and playTrack
     * test it so they do not bind a second time, and onStop unbinds when either flag is set, even
     * if the connection never came.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the menu entries added in onCreateContextMenu and their handling in
     * onContextItemSelected. Nothing in this class changes them, so every entry they guard is
     * offered; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs when the activity is
     * recreated for a configuration change. It is set back to false in the following onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when refreshNeeded kept it in the options menu.
     * showRefreshProgress swaps its action view for a spinner layout, and hideRefreshProgress
     * restores it.
     */
    private MenuItem refreshItem;
    /**
     * The refresh spinner can be asked for before the options menu exists. This flag remembers
     * such a request, onCreateOptionsMenu honours it once refreshItem is known, and it is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource track arrays describe a list that the playlist manager must expand.
     * Such a list is loaded, expanded and saved through Audio272170_PlaylistManager instead of
     * being built in onCreate, and onRestart and onStop use the flag to decide whether to reload
     * and save.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 be played once both the playlist and the service are ready. setupAdapter
     * or onServiceConnected clears it after acting on it.
     */
    private boolean playFirstTrack;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It is read only on first
     * creation and played as soon as the playlist and service are both present. Whichever of
     * setupAdapter or onServiceConnected runs it first resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    private String trackTitle;

    private int toolbarColor;
    /**
     * primaryColor tints play, pause, previous and next and the title and time text, and
     * secondaryColor tints the shuffle and repeat indicators when they are off. applyToolbarColors
     * replaces both values, and onCreate calls it before the first use.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The sync task started when the cache service connects. onStop cancels it, and the task's
     * loop checks isCancelled on every item.
     */
    private Audio272170.CacheSyncTask cacheTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /**
     * -1 until onCreate asks ActivityStyleUtils for it. The share paths use it to get the screen
     * title used as fallback share text.
     */
    int screenIndex = -1;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * the track-info callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-casing "Audio" gives "audio", so the method returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share line for a playlist item and always wraps it in the listening_to string.
     * For title "Song", no album, artist "X" and year "2001", the text becomes "Song (X, 2001)". A
     * shareable item adds a space and its uri. An item without a title uses its uri alone, and a
     * null item gives an empty argument.
     */
    private String describeItem(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String itemTitle = currentItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one of album, artist or year is
                // non-empty. Commas go only between parts that are present, so album alone gives
                // "Song (Album)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }

                    itemTitle = itemTitle + ")";
                }

                if (currentItem.isShareable()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + currentItem.uri;
                }

                text = itemTitle;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups. They map to ringtone types 1, 2 and 4,
     * the ringtone, notification and alarm types named in getRingtoneTypeName. The position is the
     * playlist index and is kept in pendingTrackIndex together with the code, so the flow can
     * resume after a permission prompt. Both fields return to -1 once the request ends or is
     * declined.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Both fields are stored before the permission check, so the dialog listeners and
        // onRequestPermissionsResult can read them later.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is true when the user has already declined once. In that case the
            // confirm dialog explains the request before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // Anything but the positive button drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio272170.this.permissionRequestCode = -1;
                                Audio272170.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is passed as the request code,
                                // so onRequestPermissionsResult can match it against groups 1 to
                                // 3.
                                ActivityCompat.requestPermissions(Audio272170.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio272170.this.permissionRequestCode);
                                return;
                            default:
                                Audio272170.this.permissionRequestCode = -1;
                                Audio272170.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio272170.this.permissionRequestCode = -1;
                        Audio272170.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once. Its answer
                // arrives in onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // The permission is already granted, so the sound is set now. The pending fields are
            // cleared straight after, because no callback will follow.
            switch (requestCode) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * it may accept. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles; the second starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.action.LOAD", null, this, Audio272170_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272170_playlist.json");
        loadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Receives the bound AudioService. It refreshes the controls, then reconciles this screen's
     * playlist with the one the service holds, and finally runs any autoplay request that waited
     * for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, whose get may return null. The code
            // below checks audioService before using it.
            Audio272170.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio272170.this.serviceBound = true;
            Audio272170.this.refreshPlaybackUi();
            // If the service is paused on this screen's playlist when the screen returns, the
            // current time starts blinking again.
            if (Audio272170.this.audioService != null && Audio272170.this.isPlayingCurrentPlaylist() && Audio272170.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio272170.this.blinkRunnable != null) {
                Audio272170.this.blinkRunnable.start();
            }

            if (Audio272170.this.playlist != null && Audio272170.this.audioService != null) {
                Playlist servicePlaylist = Audio272170.this.audioService.getPlaylist();
                // If the service already has a non-empty list that isSameAs this one, the screen
                // adopts the service's object, so both share its current index and state. If the
                // service has nothing, it is given this list. If it holds a different list, that
                // list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio272170.this.playlist.isSameAs(servicePlaylist)) {
                        Audio272170.this.playlist = servicePlaylist;
                        Audio272170.this.audioService.startIndex = 0;
                        Audio272170.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio272170.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio272170.this.audioService.setPlaylist(Audio272170.this.playlist);
                    Audio272170.this.audioService.startIndex = 0;
                    Audio272170.this.audioService.setAutoStart(false);
                }

                // An explicit autoplay index wins over playFirstTrack. Both requests are cleared
                // once one of them has played.
                if (Audio272170.this.autoPlayTrack >= 0) {
                    Audio272170.this.playTrack(Audio272170.this.autoPlayTrack);
                    Audio272170.this.autoPlayTrack = -1;
                    Audio272170.this.playFirstTrack = false;
                } else if (Audio272170.this.playFirstTrack) {
                    Audio272170.this.playTrack(0);
                    Audio272170.this.playFirstTrack = false;
                }
            }

            // The indicators are read from preferences rather than from the service, so they show
            // the saved modes.
            Audio272170.this.updateShuffleIndicator(Audio272170.this.getShuffleMode());
            Audio272170.this.updateRepeatIndicator(Audio272170.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last reference here; only onDestroy sets it to null.
            Audio272170.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service. It selects the shared cache and loads this screen's cache file,
     * then starts CacheSyncTask, so the sync reads states after the load call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio272170.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio272170.this.cacheBound = true;
            Audio272170.this.cacheService.selectCache("audio_cache.dat");
            Audio272170.this.cacheService.loadCache("Audio272170_cache.dat");
            Audio272170.this.cacheTask = new CacheSyncTask();
            Audio272170.this.cacheTask.activity = Audio272170.this;
            Audio272170.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio272170.this.cacheBound = false;
            // cacheBinding is cleared with the flag when the connection drops.
            Audio272170.this.cacheBinding = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio272170.this.currentTimeView != null) {
                if (Audio272170.this.blinkVisible) {
                    // INVISIBLE keeps the text's space,
                    // so the layout does not shift while the time blinks.
                    Audio272170.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio272170.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio272170.this.blinkVisible = !Audio272170.this.blinkVisible;
            }

        }
    });
    /**
     * Holds the visibility to apply on the next blink tick, then flips.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service position about once a second while it plays. It posts itself again on the
     * seek bar only while isPlaying is true, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio272170.this.audioService != null) {
                if (Audio272170.this.seekBar != null) {
                    int pos = Audio272170.this.audioService.getPosition();
                    // The service reports -1 when it has no position. The label then reads "0:00"
                    // instead of a formatted value.
                    if(pos != -1) {
                        Audio272170.this.seekBar.setProgress(pos);
                        Audio272170.this.setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        Audio272170.this.seekBar.setProgress(pos);
                        Audio272170.this.setCurrentTime("0:00");
                    }


                    if (Audio272170.this.audioService.isPlaying()) {
                        Audio272170.this.seekBar.postDelayed(Audio272170.this.progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Attaches this.playlist to the RecyclerView, creating the adapter the first time and swapping
     * its list afterwards. It then restores the scroll position saved by savePlaybackState and
     * runs any pending autoplay.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272170));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex lives in the activity's own preferences from getPreferences, not in
                // the named file returned by getPrefs. A missing value scrolls to row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Without both a playlist and a service, autoPlayTrack and playFirstTrack stay set, so
            // onServiceConnected can run them when the binding arrives.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Java binds && tighter than ||. The track plays when the service isActive, or
                    // when it is paused on a different list. autoPlayTrack is cleared either way.
                    if (this.audioService.isActive() || this.audioService.isPaused() && !isSameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.playFirstTrack) {
                        return;
                    }

                    boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || this.audioService.isPaused() && !isSameList) {
                        this.playTrack(0);
                    }
                }

                this.playFirstTrack = false;
            }
        }

    }

    /**
     * Named preferences that hold the shuffle and repeat modes under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, with OFF's name as the default for a missing key. valueOf
     * throws IllegalArgumentException for a stored name that is not a constant and never returns
     * null, so the playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the indicator, and
     * commits the mode to preferences synchronously. A toast appears only for a non-empty message,
     * so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the shuffle mode on the local list, shuffling it when the mode is SHUFFLE, and then on
     * the service's list. Moving to SEQUENTIAL only changes the mode field here; no order is
     * restored in this method.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist list = null;
        if (this.audioService != null) {
            list = this.audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
            // The service list is shuffled only when it does not match the local list, so a list
            // that the check treats as the local one is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !list.matches(this.playlist))) {
                list.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Exactly one of play and pause is visible, and pause only while the service plays this
     * activity's playlist. The buttons are looked up lazily
     * because they live in the controls inflated from the ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // When the service plays another screen's list, isPlaying alone is not enough, so play
        // stays visible here even during playback.
        boolean isPlayingPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity preferences. setupAdapter restores only listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example
            // with an empty list. It is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when url is non-null and differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether to fetch stream metadata for a stream again or to go straight to the fallback info.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so true is returned.
     * From API 23 on, the user must grant it through system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false, which hides the ringtone entry and refuses the
     * ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request, then asks for confirmation before opening the system
     * write-settings screen for this package with request code 50. onActivityResult checks that
     * code and resumes with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio272170.this.permissionRequestCode = -1;
                        Audio272170.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.mivorio.elninoluigi.lagu.sholawat.terbaru.online"));
                        Audio272170.this.startActivityForResult(permIntent, 50);
                        return;
                    default:
                        Audio272170.this.permissionRequestCode = -1;
                        Audio272170.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio272170.this.permissionRequestCode = -1;
                Audio272170.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener receives both buttons, and callers tell them apart by the button
     * argument. The cancel listener handles back or an outside touch, so every dismissal path
     * reaches a callback.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * These trackInfo fields feed dialog 2. fillTrackInfo sets them, onPrepareDialog shows them,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while spinner dialog 3 is up. It is saved as
     * GettingTrackInfo, and when restored onCreate treats it as a track-info restore. It is
     * cleared once a result or fallback is posted, or when the spinner is cancelled.
     */
    AudioItem pendingItem;
    volatile String lastBadHtml;
    /**
     * Held so the spinner's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask infoTask;

    /**
     * Visibility is forced back to VISIBLE so the time cannot stay hidden if blinking stops on an
     * off tick.
     */
    private void stopBlinking() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The playlist object reaches the manager through the static setCurrentPlaylist, not the
     * intent, and is set before the SAVE request is sent. Completion arrives as PLAYLIST_SAVED, or
     * as ERROR with a status.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.action.SAVE", null, this, Audio272170_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272170_playlist.json");
        Audio272170_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * If the refresh item is not yet known because the menu has not been created, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_indicator);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this screen's list,
     * the seek bar is enabled, sized to the duration and set to the position, the times and title
     * are filled and progress polling starts. Otherwise everything is reset to "0:00" and
     * no_track, and the rows are refreshed.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        this.seekBar = (SeekBar) Audio272170.this.findViewById(R.id.seekbar);
        if (Audio272170.this.seekBar != null) {
            if (Audio272170.this.audioService != null && Audio272170.this.isPlayingCurrentPlaylist()) {
                Audio272170.this.seekBar.setEnabled(true);
                if (Audio272170.this.audioService.hasTrack()) {
                    Audio272170.this.seekBar.setMax(Audio272170.this.audioService.getDuration());
                    // The service title is used only when no title is shown yet or the title is
                    // the no_track text. A title set by a broadcast is not overwritten.
                    if (Audio272170.this.trackTitleView == null || Audio272170.this.trackTitle == null || Audio272170.this.trackTitle.equals(Audio272170.this.getString(R.string.no_track))) {
                        Audio272170.this.setTrackTitle(Audio272170.this.audioService.getTrackTitle());
                    }

                    String position = "0:00";
                    int pos = Audio272170.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio272170.this.seekBar.setProgress(pos);
                        position = TimeFormat.format(pos);
                    } else {
                        Audio272170.this.seekBar.setProgress(0);
                    }

                    Audio272170.this.setCurrentTime(position);
                    String totalTime = "0:00";
                    int dur = Audio272170.this.audioService.getDuration();
                    if (dur != -1) {
                        totalTime = TimeFormat.format(dur);
                    }

                    Audio272170.this.setTotalTime(totalTime);
                    if (Audio272170.this.audioService.isPlaying()) {
                        Audio272170.this.seekBar.postDelayed(Audio272170.this.progressRunnable, 1000L);
                    }
                } else {
                    Audio272170.this.seekBar.setProgress(0);
                }

                Audio272170.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio272170.this.audioService != null) {
                            // The listener outlives this call, and by the time the user drags the
                            // service may be playing another list. This check keeps such a drag
                            // from seeking that list, while the label still follows the thumb.
                            if (Audio272170.this.isPlayingCurrentPlaylist()) {
                                Audio272170.this.audioService.seekTo(progress);
                            }

                            Audio272170.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                Audio272170.this.updatePlayPauseButtons(Audio272170.this.audioService.isPlaying());
            } else {
                Audio272170.this.seekBar.setEnabled(false);
                Audio272170.this.seekBar.setProgress(0);
                Audio272170.this.updatePlayPauseButtons(false);
                Audio272170.this.setCurrentTime("0:00");
                Audio272170.this.setTotalTime("0:00");
                Audio272170.this.setTrackTitle(Audio272170.this.getString(R.string.no_track));
                Audio272170.this.stopBlinking();
                RecyclerView.Adapter adapter = Audio272170.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * This gate decides whether the service's state belongs to this screen. It is false whenever
     * either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * trackTitle is stored even when the view is missing, so onSaveInstanceState can keep it as
     * StatusText.
     */
    private void setTrackTitle(String title) {
        this.trackTitle = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * position is the playlist index and type is one of 1, 2 or 4. External storage must be mounted
     * and live streams are refused. Type 1 is refused without telephony, while notification and
     * alarm sounds are still allowed. SetRingtoneService does the work, and SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast below.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Marks the track as current locally, then, when the adapter has an item at that index and the
     * service exists, gives the service this playlist and sends PLAY with the index. Without a
     * service only the local index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        int newIndex = index;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", newIndex);
            this.startService(playIntent);
            // Clearing the view makes refreshPlaybackUi's title check pass, so the new track's
            // title is taken from the service. setTrackTitle then looks the view up again.
            this.trackTitleView = null;
            // The first play also binds, using the same intent.
            // Once bound, the UI is refreshed directly.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * A single Toast is reused, so a new message replaces the shown one instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        // The Toast is made lazily on the first message. Null or empty messages are ignored.
        if (message != null && message.length() > 0 && (this.toast != null || (this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)) != null)) {
            this.toast.setText(message);
            this.toast.show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the playlist index and the group id names the action. Groups 1 to 4
     * and 6 come from onCreateContextMenu, and groups 11 to 19 are also handled here. An id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Setting a sound takes two permissions in order: system write-settings first,
                // then storage. Without write-settings, requestWriteSettingsPermission takes the
                // detour, and onActivityResult continues the flow.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, menuItemIndex);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, menuItemIndex);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, menuItemIndex);
                    }

                    return true;
                }
                break;
            case 4:
                // The share text is the item description, with the screen title as fallback. When
                // the chooser cannot be started for lack of a playlist or item, an error toast is
                // shown and the case breaks, still returning true.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            String text = this.describeItem(selectedItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{ActivityStyleUtils.getScreenTitle(this, this.screenIndex)});
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(menuItemIndex);
                    if (item != null) {
                        item.source.isStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for that id reads it to start the lookup.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(menuItemIndex);
                    // Downloads a remote, non-stream item and plays it when done. The PLAY intent
                    // is wrapped in a PendingIntent and handed to the cache as the callback,
                    // together with a PendingIntent that reloads this screen's playlist file.
                    if (item != null && item.isRemote() && !item.source.isStream()) {
                        // PendingIntents that differ only in extras are treated as the same one by
                        // Android. A fresh request code from IdGenerator keeps each download's
                        // callback with its own track index.
                        int newCallbackId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX", Audio272170_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio272170_PlaylistManager.createLoadIntent(this, "Audio272170_playlist.json");
                        playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent callback = PendingIntent.getService(this, newCallbackId, playIntent, 0);
                        if (callback == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same download
                        // request goes out as a DOWNLOAD intent on the application context.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, callback);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", callback);
                            this.startService(serviceIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(menuItemIndex);
                    // Downloads without autoplay, with the same remote and non-stream conditions
                    // as group 11.
                    if (item != null && item.isRemote() && !item.source.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks and still
                // returns true.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(menuItemIndex);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(menuItemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the service plays this list and the chosen
                    // index is playable. Otherwise the service is left alone.
                    boolean isPlayableItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(menuItemIndex);
                    if (isPlayableItem) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayableItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(menuItemIndex);
                    if (isPlayableItem) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean resetApplied = false;
                    // Resets an item's progress to the start. When the service plays it, the
                    // player seeks to 0 as well as the stored cache progress. Otherwise only the
                    // cache progress is reset, and that needs the bound cache service.
                    boolean isPlayableItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(menuItemIndex);
                    if (isPlayableItem) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                        }
                        resetApplied = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                        resetApplied = true;
                    }

                    if (resetApplied) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    // Deletes the cached file, directly when the cache service is bound, or
                    // through a DELETE intent otherwise.
                    AudioItem item = this.playlist.getItem(menuItemIndex);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", item.uri);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group that breaks instead of returning still reports the item as consumed.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. If the permission is now
        // granted, the pending request moves on to the storage step; if not, it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the repeat icon in primaryColor. A view that is not in the layout is skipped.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is shown. SEQUENTIAL sets the shuffle
     * icon and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop need a service reference, because no bind
     * is attempted here. Previous and next go through the service when it plays this list, and
     * otherwise move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                boolean playFromService = this.isPlayingCurrentPlaylist();
                // When the service plays this list, it moves itself and reports back through
                // broadcasts, so the local list is not touched.
                if (playFromService) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                }

                if (this.playlist != null) {
                    // When not playing, only the highlighted row moves, and the adapter is
                    // refreshed to show it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean playFromService = this.isPlayingCurrentPlaylist();
                if (playFromService) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
                // confirming toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio272170_activity_title);
        // The controls are inflated from the ViewStub before any control lookup, because the play,
        // pause and other buttons live in that layout. NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffeButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffeButton != null) {
            shuffeButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several methods, so the layout
        // must contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.screenIndex == -1) {
            this.screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // Restores the track-info dialog state and flags from a saved bundle. A saved pendingItem
        // also counts as restoring track info, which changes the playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackTitle = savedInstanceState.getString("StatusText");
            if (this.trackTitle != null) {
                this.setTrackTitle(this.trackTitle);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on first creation. A recreated activity gets -1,
            // so rotating the screen does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;
        // If the manager is not busy, an expandable list is loaded asynchronously with a maximum
        // age of 86400000 ms, one day, or 0 while track info is shown or restored. A plain list is
        // built synchronously from the resource arrays with the saved modes.
        if (!Audio272170_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272170_track_types, R.array.Audio272170_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio272170/playlist_755236_647135_272170";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio272170_track_files, R.array.Audio272170_track_titles, R.array.Audio272170_track_descriptions, R.array.Audio272170_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupAdapter();
            }
        } else {
            // A load is already running, so none is started. Only the flags are set up on first
            // creation, and the spinner is shown when the manager is expanding. The result still
            // arrives through PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272170_track_types, R.array.Audio272170_track_files);
            }

            if (Audio272170_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);
        // The display rotation is recorded for displayRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive colors from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);
    }

    /**
     * Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog to fill. Id 3 is the indeterminate spinner shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Audio272170.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio272170.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup, drops pendingItem and removes
                        // dialog 3, so a later showDialog(3) builds a new dialog and starts a new
                        // lookup in onPrepareDialog.
                        if (Audio272170.this.infoTask != null) {
                            Audio272170.this.infoTask.cancel(true);
                            Audio272170.this.infoTask = null;
                            Audio272170.this.pendingItem = null;
                            Audio272170.this.removeDialog(3);
                        }

                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the action bar with its own icon. The refresh item is kept
     * only when refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;
        if (this.shareInActionBar) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and clearing references keeps late callbacks from working on this
        // activity's dialogs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * shareItemSelected is true when this method handled the item; false sends the item on to the
     * superclass. The shuffle items are handled here and still passed on, and repeat items with no
     * playlist go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shareItemSelected = true;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the playlist is rebuilt,
                // so setupAdapter can return to the same row.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    shareItemSelected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    shareItemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    shareItemSelected = false;
                }
                break;
            case R.id.share:
                String text = "";
                AudioItem currentItem;
                // Prefers the track the service is on, then this list's current item through
                // describeItem. If both give empty text, the screen title is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    text = this.describeItem(currentItem);
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{ActivityStyleUtils.getScreenTitle(this, this.screenIndex)});
                }

                Intent shareInt = new Intent(Intent.ACTION_SEND);
                shareInt.setType("text/plain");
                shareInt.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareInt);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, null);
                shareItemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, null);
                shareItemSelected = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                shareItemSelected = false;
        }

        return shareItemSelected ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause() {
        // onPause saves the list position and playback state on every visit, and ends the
        // configuration-change window opened in onRetainCustomNonConfigurationInstance.
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is GONE when its text is empty and VISIBLE otherwise. The title
        // falls back to track_has_no_title.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is true and its view exists.
            // Otherwise the previous contents stay.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titlePrefix = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(titlePrefix);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. Run at once, it would scroll content that has not been measured
                        // yet.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio272170.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // The lookup starts here, each time the spinner dialog is prepared, and its result
            // comes back through showTrackInfo for a stream, Audio272170TrackInfoCallback for a file.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                    // A stream whose uri passes hasNewHtml gets a StreamMetadataTask, whose result
                    // returns through PlayerCallbackListener. Any other stream goes straight to
                    // the fallback info on the handler.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new PlayerCallbackListener(this, item));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.pendingItem = null;
                    this.handler.post(new TrackInfoFallback(this, item));
                    return;
                }

                this.pendingItem = item;
                // Asset items are opened as file descriptors under the playlist folder when it is
                // non-empty. For folder "Audio272170/playlist_755236_647135_272170" and uri
                // "a.mp3", the path is "Audio272170/playlist_755236_647135_272170/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio272170TrackInfoCallback(this, item));
                    this.infoTask = assetTask;

                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither streams nor assets are read from their uri by
                // HttpInfoTask.
                HttpInfoTask fileTask = new HttpInfoTask(new Audio272170TrackInfoCallback(this, item));
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the spinner is removed on the next pass of the handler, with
            // an error toast.
            if (this.handler != null) {
                this.handler.post(new Audio272170TrackInfoError(this));
            }
        }

    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes, every time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem subMenuItem;
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }

                subMenuItem = submenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subMenuItem = submenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. On a grant the pending index is set as
        // the matching sound type, and a denial does nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, including codes passed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen refreshes the ad. It then re-expands the list if the manager
        // last expanded it, or reloads the saved file with a one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio272170_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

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
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs, and onCreate treats its presence as a
        // lookup to resume.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll is captured only while it is shown. Otherwise the last known value is
        // saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                this.trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.trackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The first bind also starts the service with the START action. serviceBindRequested keeps
        // a second onStart, or playTrack, from binding again before the connection arrives.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player, for the rows' cache states.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers exactly one.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio272170.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // The connection usually is not back yet at this point, so this shows the reset state.
        // onServiceConnected refreshes again once the service is available.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on leaving unless the manager is already saving it.
        if (this.playlistExpandable && !Audio272170_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling stops the sync loop at its next item check and keeps onPostExecute from
        // refreshing the list.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are cleared so the next start looks them up again in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities allowed for this screen come from the activity_000_classes string
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch color, and the controls' background is left alone. The
     * foreground goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorForeground) {
        if (colorBackground != -1) {
            this.toolbarColor = colorBackground;
            LinearLayout musicControlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(colorForeground);
    }

    /**
     * Computes primaryColor from the given foreground, or from the toolbar theme's text color when
     * -1 is passed, and derives secondaryColor from both with getIconColor. It then tints every
     * control. If the theme has no toolbar_theme, primaryColor keeps its previous value and
     * secondaryColor equals it.
     */
    private void applyToolbarColors(int foreground) {
        if (foreground == -1) {
            int styleId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                foreground = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleTextColor(this, styleId));
                this.primaryColor = foreground;
            }
        } else {
            this.primaryColor = foreground;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarStyleId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            this.secondaryColor = ThemeUtils.getIconColor(ThemeUtils.getStyleTextColor(this, toolbarStyleId), this.primaryColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Hands the manager an empty playlist with this screen's folder, modes and owner, plus the
     * resource array ids to expand it from, and asks it to save the result to the playlist file.
     * The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner stays until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio272170_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio272170/playlist_755236_647135_272170";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio272170_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272170_track_files);
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272170_track_titles);
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272170_track_descriptions);
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272170_track_types);
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272170_playlist.json");
        expandIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshProgress();
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (listIndex >= 0) {
            this.playTrack(listIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Every entry uses the playlist index as its item id and its action as the group id, which
     * onContextItemSelected switches on. Group 6 (track info) appears only when the item exists,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem currentItem = this.playlist.getItem(index);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clears the task fields at once. On the handler's thread it then swaps spinner dialog 3 for
     * info dialog 2, filling the fields first and starting the scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio272170.this.removeDialog(3);
                    Audio272170.this.fillTrackInfo(item, info);
                    Audio272170.this.trackInfoScrollY = 0;
                    Audio272170.this.showingTrackInfo = true;
                    Audio272170.this.showDialog(2);
                    Audio272170.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Fills the dialog fields for a stream. For item title "Radio" and song title "Song", the
     * title becomes "Radio", a blank line, then "Song". With data, the status lists online state,
     * listener counts and bitrate. Artist, album and year are set empty, so those sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String statusText;
        // StreamStatus.empty() is compared by identity, so only that exact object counts as no data.
        // With data, the description follows the title after a blank line, and the status lists
        // the online state, listener counts and bitrate.
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            statusText = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusText = statusText + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
            statusText = statusText + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
            statusText = statusText + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
            statusText = statusText + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            statusText = "";
        }

        this.trackInfoShoutcast = statusText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getFilePath(filename)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the old local list but isSameAs the new
                // one, the current index is worked out again. A service playing some other list is
                // left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the item
                    // is looked up in the new list, first as an item and then by uri. An index
                    // that is still -1 or out of range leaves the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // When a service and a new list exist, the service always receives the new list, even
            // if it held none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces this.playlist,
     * takes the saved modes, is synced with the service and shown. A list that is not loaded
     * triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service against
                // the old list. It is true when a service exists and holds no list or the same
                // one.
                boolean isPlaying = true;
                if (Audio272170.this.audioService == null || Audio272170.this.audioService.getPlaylist() != null && !Audio272170.this.audioService.getPlaylist().isSameAs(Audio272170.this.playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio272170.this.getRepeatMode();
                Playlist.ShuffleMode playMode = Audio272170.this.getShuffleMode();
                Playlist loadedPlaylist = Audio272170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio272170.this.playlist = loadedPlaylist;
                    Audio272170.this.playlist.repeatMode = repeatMode;
                    Audio272170.this.playlist.shuffleMode = playMode;
                    Audio272170.this.syncServicePlaylist(Audio272170.this.playlist);
                    Audio272170.this.setupAdapter();
                    Audio272170.this.updateShuffleIndicator(Audio272170.this.getShuffleMode());
                    Audio272170.this.updateRepeatIndicator(Audio272170.this.getRepeatMode());
                    // Only a loaded list is saved again here. An expanded list was sent with
                    // SAVE_AFTER_EXPANDING, so the manager saves it.
                    Audio272170.this.savePlaylist();
                    if (isPlaying) {
                        Audio272170.this.audioService.setPlaylist(Audio272170.this.playlist);
                        Audio272170.this.audioService.startIndex = 0;
                    }

                    Audio272170.this.refreshPlaybackUi();
                    if (Audio272170.this.audioService != null && Audio272170.this.isPlayingCurrentPlaylist() && Audio272170.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio272170.this.blinkRunnable != null) {
                            Audio272170.this.blinkRunnable.start();
                        }
                    }
                }

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio272170.this.expandPlaylist();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (Audio272170.this.audioService == null || Audio272170.this.audioService.getPlaylist() != null && !Audio272170.this.audioService.getPlaylist().isSameAs(Audio272170.this.playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio272170.this.getRepeatMode();
                Playlist.ShuffleMode playMode = Audio272170.this.getShuffleMode();
                Playlist expandedPlaylist = Audio272170_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio272170.this.playlist = expandedPlaylist;
                    Audio272170.this.playlist.repeatMode = repeatMode;
                    Audio272170.this.playlist.shuffleMode = playMode;
                    Audio272170.this.syncServicePlaylist(Audio272170.this.playlist);
                    Audio272170.this.setupAdapter();
                    Audio272170.this.updateShuffleIndicator(Audio272170.this.getShuffleMode());
                    Audio272170.this.updateRepeatIndicator(Audio272170.this.getRepeatMode());
                    if (isPlaying) {
                        Audio272170.this.audioService.setPlaylist(Audio272170.this.playlist);
                        Audio272170.this.audioService.startIndex = 0;
                    }
                }

                Audio272170.this.hideRefreshProgress();
            } else if (!"com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272170.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio272170.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's list. Broadcasts for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio272170.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                    intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows pause and resets the position, so the controls
                        // react before the first Playing broadcast.
                        case Preparing:
                            if (Audio272170.this.audioService != null) {
                                Audio272170.this.setTrackTitle(Audio272170.this.audioService.getTrackTitle());
                            }

                            Audio272170.this.updatePlayPauseButtons(true);
                            Audio272170.this.stopBlinking();
                            if (Audio272170.this.seekBar != null) {
                                Audio272170.this.seekBar.setProgress(0);
                            }

                            Audio272170.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio272170.this.seekBar == null) {
                                Audio272170.this.seekBar = (SeekBar) Audio272170.this.findViewById(R.id.seekbar);
                            }

                            if (Audio272170.this.seekBar != null) {
                                Audio272170.this.seekBar.setProgress(0);
                            }

                            Audio272170.this.setCurrentTime("0:00");
                            Audio272170.this.updatePlayPauseButtons(false);
                            Audio272170.this.stopBlinking();
                            // The title is blanked on stop unless it already reads no_track.
                            if (Audio272170.this.trackTitle != null && !Audio272170.this.trackTitle.equals(Audio272170.this.getString(R.string.no_track))) {
                                Audio272170.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio272170.this.refreshPlaybackUi();
                            Audio272170.this.updatePlayPauseButtons(true);
                            Audio272170.this.stopBlinking();
                            break;
                        case Paused:
                            Audio272170.this.updatePlayPauseButtons(false);
                            if (Audio272170.this.blinkRunnable != null) {
                                Audio272170.this.blinkRunnable.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change refreshes the rows, so the row that marks the current
                    // track follows it.
                    RecyclerView.Adapter adapter = Audio272170.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio272170.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                        Audio272170.this.seekBar.setProgress(position);
                        Audio272170.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // A new text that arrives after a stop is replaced by an empty title,
                        // unless the title reads no_track. An empty or missing text shows
                        // no_track.
                        if (Audio272170.this.audioService != null && Audio272170.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio272170.this.trackTitle != null && !Audio272170.this.trackTitle.equals(Audio272170.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio272170.this.getString(R.string.no_track);
                    }

                    Audio272170.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio272170.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio272170 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean change = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // useCache decides whether a cached file may count as present, and download
                // whether queued items are started now.
                boolean useCache = CacheSettings.isAutoCacheEnabled();
                boolean download = CacheSettings.isCacheQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A cached entry whose file is gone, or any cached entry while
                                // auto-caching is off, is marked uncached. A DOWNLOADED entry not
                                // yet marked is marked cached if its file exists, and reset to
                                // NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(useCache && this.activity.isCachedFileAvailable(cacheItem.filename))) {
                                        this.activity.cacheService.setCached(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    change = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when queueing is on and
                                // the item is remote and not a stream. PLAYING or STREAMING marks
                                // are set to STOPPED on items the service is not playing.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlayingItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }

                            // The item the service is on gets STREAMING, PLAYING or PAUSED. When
                            // the service is neither playing nor paused, the item is skipped and
                            // keeps its state.
                            if (isSamePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState playerState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, playerState);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same rules as above;
                    // player states are not touched.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (useCache && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                change = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(change);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are refreshed once, and only when the task was not cancelled and something
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
