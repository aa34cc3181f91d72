/*
 * Shows one fixed audio playlist in a RecyclerView and controls playback by sending intents to a
 * bound AudioService, with a bound AudioCacheService handling downloads and cache state. The
 * playlist is either built at once from resource arrays or requested from
 * Audio271952_PlaylistManager, whose LOAD, SAVE and EXPAND replies arrive as local broadcasts that
 * PlaylistManagerReceiver merges with the player's list. onStart binds both services and registers
 * three receivers, onStop saves, unbinds and unregisters them, and AudioServiceReceiver keeps the
 * seek bar, title and buttons in step with the player. Ringtone actions share pendingRequestCode
 * and pendingTrackIndex across permission steps.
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
 * Acts as the click listener for every transport button and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps and long presses both come back here with the track index
 * as the id.
 */
public class Audio271952 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns "audio_event": the word "Audio" is lower-cased and the suffix appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not resolved yet; onCreate fills it from ActivityStyleUtils, and the share paths
     * use it to look up the screen title when there is nothing else to share.
     */
    int screenIndex = -1;

    /* Context menu group ids; also used as the storage permission request codes. */
    private static final int UST_RINGTONE = 1;
    private static final int UST_NOTIFICATION = 2;
    private static final int UST_ALARM = 3;
    /**
     * Only groups 1 to 3 are turned into permission requests by setAudioAsType; the share group is
     * handled directly in onContextItemSelected and never asks for a permission.
     */
    private static final int UST_SHARE = 4;

    /**
     * Request code for the system write-settings screen started by showWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One file name is used for every save, load and expand request and for the load intent handed
     * to the player in download-and-play, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio271952_playlist.json";

    /**
     * The pending pair is a UST_* code and a track index; -1 in either means nothing is pending.
     * Both are set before any dialog or permission request and reset to -1 after a result, a
     * negative answer or a cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set only from a real toolbar swatch, that is one other than Color.WHITE; it paints the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * accentColor tints the play, pause, prev and next buttons and the time and title texts;
     * iconColor tints the shuffle and repeat indicators when their mode is off. applyThemeColors
     * recomputes both.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * The list the screen shows. When the player already holds a list with the same songs,
     * onServiceConnected replaces this with the player's own instance, so both then share one
     * object and one current index.
     */
    private Playlist playlist;
    /**
     * Taken from the service binder in onServiceConnected; null until then and again after
     * onDestroy, so every use checks it first.
     */
    private AudioService player;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers each one only if its field is null, which prevents registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set once the cache service connects; before that, download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheBinding pendingCache;
    private LocalBroadcastManager broadcastManager;
    /**
     * One sync task per cache connection; kept here so onStop can cancel it and its loop can stop
     * early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily by the setters; titleView and seekBar are cleared in
     * onStop so the next refresh finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused so that quick repeated mode toggles replace the message on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound is true once
     * onServiceConnected runs. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set so a binding still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService and is set true again on connect; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches for the four context menu groups; onCreateContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false the share item
     * is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Track index to play once both the player and the playlist are ready, taken from the
     * "AutoPlayTrack" extra on a fresh start only; -1 means none. It is consumed by
     * onServiceConnected or refreshAdapter, whichever can play first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh start that did not come from a notification; it asks for track 0 to be
     * played once, and is cleared as soon as a play is issued.
     */
    private boolean autoPlayPending;
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    /**
     * The toolbar refresh item, or null when the menu has not been built yet or the refresh action
     * is not wanted.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu applies it, and it is saved in the instance state so a rotation keeps
     * it.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The track whose info is being fetched for the info dialog. It is saved as a parcelable so a
     * fetch interrupted by recreation restarts when the dialog is prepared again.
     */
    private AudioItem pendingItem;
    /**
     * Mirrors the text last put in the title view. Any value other than the no_track string counts
     * as a message that refreshPlaybackUi must not overwrite with the player's title.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private SeekBar seekBar;
    /**
     * Compared against a stream uri by differsFromLastBad; when they are equal the stream info
     * fetch is skipped and only the item's own fields are shown. Volatile so a value written on
     * one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * The track info dialog's content view, inflated once in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo* fields.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen; it is saved with the other
     * trackInfo* fields so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    TrackInfoTask infoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Picks the accent and icon colors and applies them to the playback controls. Color.WHITE as
     * input means take the color from the toolbar theme's text style; the shuffle and repeat
     * indicators get iconColor here, and updateShuffleIndicator and updateRepeatIndicator later
     * recolor them by mode.
     */
    private void applyThemeColors(int inToolbarColor)
    {
        // Color.WHITE (-1) means no color was given; take it from the toolbar theme.
        if (inToolbarColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and a white input, accentColor keeps whatever value
            // it already had, which is the field's initial value on the first call.
            if (toolbarThemeResId != 0) {
                inToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleTextColor(this, toolbarThemeResId));
                this.accentColor = inToolbarColor;
            }
        }
        else
            this.accentColor = inToolbarColor;

        // iconColor starts equal to the accent and is replaced below only when a toolbar theme
        // exists, derived from both the theme text color and the accent.
        this.iconColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getStyleTextColor(this, toolbarThemeResId), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(accentColor);
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(accentColor);
    }

    /**
     * The controls background changes only for a real swatch color, while the text color is always
     * forwarded, so a white text color still routes applyThemeColors to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int inToolbarColor, int inToolbarTextColor)
    {
        if (inToolbarColor != Color.WHITE) {
            this.toolbarColor = inToolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(inToolbarTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon; otherwise the item is removed so
        // it does not appear in the overflow menu either.
        if (showShareAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            // The refresh item is captured here because showRefreshProgress can only swap in the
            // spinner once this item exists; a spinner requested earlier is applied now through
            // progressPending.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries from the saved preferences, not from the live player, because
     * setShuffleMode and setRepeatMode always store the chosen mode. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and any unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:     id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    id = R.id.repeat_mode_all; break;
                    case OFF:           // fall through
                    default:            id = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items this method handles return true; anything else is passed to the superclass and its
        // answer is returned.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String msg;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The list scroll position is saved first, then the playlist is rebuilt from the
                // resource arrays through an EXPAND request, whose result arrives later as a
                // PLAYLIST_EXPANDED broadcast.
                savePlaybackPosition();
                loadPlaylistFromResources();
                Audio271952.this.getEventName();
                Audio271952.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                msg = Audio271952.this.getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item is not handled here and
                // goes on to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                if (player != null) {
                    // Stop goes to the player as a started-service intent aimed at the player's
                    // own class, not as a direct method call.
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Share what is playing, else the current track, else just the app name.
                msg = "";
                if (player != null && player.hasTrack()) {
                    msg = player.getTrackTitle();
                    if (msg == null || msg.length() == 0 || msg.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                    else
                        msg = getString(R.string.listening_to, msg);

                    AudioItem currentItem = player.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = describeItem(playlist.getCurrentItem());

                // Falls back to the listening_to text with the screen title when neither the
                // player nor the playlist supplied anything.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);

            }
            handled = true;
            break;

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Cancels a running info fetch and drops the info item and player reference; the service
     * bindings themselves are released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        player = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Stores the first fully visible row, the playlist's playback state and its current track
        // in this activity's own preferences, so refreshAdapter can scroll back to the same row.
        super.onPause();
        savePlaybackPosition();
        retained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Polls the player once a second while it plays: each run sets the seek bar and current time
     * and reposts itself only if isPlaying is still true. It stops by itself when the player is
     * gone, when seekBar was cleared by onStop, or when playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null)
                return;
            if (seekBar != null) {
                int position = player.getPosition();
                // A position of -1 means the player has none; the time label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (player.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio271952_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The request codes are the UST_* group ids passed to requestPermissions. pendingTrackIndex
     * holds the track index (the context menu item id), not a RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case UST_RINGTONE:
                // Only the first result is checked because one permission is requested at a time;
                // an empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case UST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case UST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including the superclass branch, so a stale pair cannot be
        // resumed later.
        pendingRequestCode= -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the two managed dialogs. GET_STREAM_INFO is an indeterminate spinner whose cancel
     * stops the fetch; TRACK_INFO is an alert around trackInfoView, and closing it either way
     * clears showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {

            case Dialogs.GET_STREAM_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing the dialog makes the next showDialog
                            // create a fresh one, which also runs onPrepareDialog and so starts a
                            // new fetch.
                            Audio271952.this.removeDialog(Dialogs.GET_STREAM_INFO);
                        }
                    }
                });
                return progressDialog;

            case Dialogs.TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this same view and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. For TRACK_INFO it copies the trackInfo* fields into the view; for
     * GET_STREAM_INFO it is where the info fetch for pendingItem is actually started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView title;
        TextView text;
        View hdr;
        View div;

        switch (id) {

            case Dialogs.TRACK_INFO:
                // Nothing is filled in when the dialog is not meant to be shown or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String msg = trackInfoTitle;
                    if (msg == null || msg.length() == 0)
                        msg = Audio271952.this.getString(R.string.track_has_no_title);
                    title.setText(msg);
                }

                // Each optional section is a heading, a divider and a text; all three are shown
                // when the value is non-empty and all three are set to GONE otherwise, so an empty
                // artist leaves no blank heading behind.
                hdr = trackInfoView.findViewById(R.id.artist_heading);
                div = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (div != null) div.setVisibility(View.VISIBLE);
                    if (text != null) {text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE);}
                }
                else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (div != null) div.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                hdr = trackInfoView.findViewById(R.id.album_heading);
                div = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (div != null) div.setVisibility(View.VISIBLE);
                    if (text != null) {text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE);}
                }
                else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (div != null) div.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                hdr = trackInfoView.findViewById(R.id.year_heading);
                div = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (div != null) div.setVisibility(View.VISIBLE);
                    if (text != null) {text.setText(trackInfoYear); text.setVisibility(View.VISIBLE);}
                }
                else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (div != null) div.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                div = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (div != null) div.setVisibility(View.VISIBLE);
                    if (text != null) {text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE);}
                }
                else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (div != null) div.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                hdr = trackInfoView.findViewById(R.id.description_heading);
                div = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hdr != null) hdr.setVisibility(View.VISIBLE);
                    if (div != null) div.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restoring the scroll offset is posted to the ScrollView so it runs after
                        // layout, when the content height is known; this runs only when there is a
                        // description, since that is the text that can overflow.
                        final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (s != null)
                            s.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     s.scrollTo(0, trackInfoScrollY);
                                 }
                             });
                    }
                }
                else {
                    if (hdr != null) hdr.setVisibility(View.GONE);
                    if (div != null) div.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                break;

            case Dialogs.GET_STREAM_INFO: {
                final AudioItem item = this.pendingItem;
                // With no item to fetch, as after a recreation with nothing pending, the spinner
                // is removed through the handler instead of during preparation.
                if (item == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Dialogs.GET_STREAM_INFO);
                            }
                        });
                    return;
                }

                // Streams get their info from the stream server; files from their tags.
                if (item.source.isStream()) {
                    // Only a stream uri that differs from lastBadHtml is queried; a uri equal to
                    // it, or a null uri, goes straight to showTrackInfo with an empty status,
                    // which shows just the item title and description.
                    if (differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoLoadCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, StreamStatus.empty());
                }
                else {
                    this.pendingItem = item;

                    // The callback may be called off the main thread, so it clears the task fields
                    // and then posts all dialog work to the handler.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            // Empty or unreadable metadata closes the spinner with a toast. No info
                            // dialog is shown.
                            if (info != null && !info.isEmpty()) {
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Dialogs.GET_STREAM_INFO);

                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            // Files have no stream-status text, so it is set to
                                            // empty and that section stays hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(Dialogs.TRACK_INFO);
                                        }
                                    });
                            }
                            else if (handler != null)
                                handler.post(new UnableToGetInfoRunnable(Audio271952.this));
                        }
                    };

                    // Asset tracks are opened from the app assets, prefixed with the playlist
                    // folder when one is set: uri "a.mp3" in folder "F" becomes "F/a.mp3". If
                    // opening fails, the fetch is abandoned and the unable-to-get-info runnable is
                    // posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fn = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                fn = path + "/" + fn;
                            AssetFileDescriptor afd = getAssets().openFd(fn);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new UnableToGetInfoRunnable(this));
                        }
                    }
                    else {
                        // Tracks that are neither streams nor assets have their tags read over
                        // HTTP from the item uri.
                        HttpInfoTask task = new HttpInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first because every view lookup below needs the content view it sets
        // up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio271952_activity_title);

        // The controls live in a ViewStub, inflated here; setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View rolled = stub.inflate();
            if (rolled == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) Audio271952.this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) Audio271952.this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib = (ImageButton) Audio271952.this.findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) Audio271952.this.findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) Audio271952.this.findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) Audio271952.this.findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // Rows are laid out by a vertical LinearLayoutManager, whose first visible row is later
        // saved and restored.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (this.screenIndex == -1)
            screenIndex = ActivityStyleUtils.getScreenIndex(this);

        boolean gettingTrackInfo = false;
        // On recreation the info dialog state, the last-bad marker, the status text and the
        // spinner and refresh flags are restored; a pending info item also counts as getting track
        // info, which changes the playlist age passed below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(statusText);
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation, so rotating the screen
            // does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (savedInstanceState == null && !fromNotification)
            this.autoPlayPending = true;

        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and arrives as a broadcast; a fixed one is built here from four resource
        // arrays and shown at once. While a load is running, nothing new is started and this
        // instance waits for its broadcast.
        if (!Audio271952_PlaylistManager.isLoading(this)) {
            boolean isExpandable = Playlist.isExpandable(this,
                    R.array.Audio271952_track_types, R.array.Audio271952_track_files);
            this.playlistExpandable = isExpandable;
            if (isExpandable) {
                needRefreshAction = true;
                long age;
                // While track info is showing or being fetched the age passed is 0; otherwise it
                // is 86400000 ms, which is 24 hours.
                if (showingTrackInfo || gettingTrackInfo)
                    age = 0L;
                else
                    age = 86400000L;
                this.loadPlaylist(age);
            }
            else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Audio271952/playlist_755236_647135_271952";
                expander = expander.withResources(this, R.array.Audio271952_track_files,
                        R.array.Audio271952_track_titles,
                        R.array.Audio271952_track_descriptions,
                        R.array.Audio271952_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this,
                        R.array.Audio271952_track_types, R.array.Audio271952_track_files);
                this.playlistExpandable = isExpandable;
                // Recomputed only on a fresh start; after recreation the restored value is kept.
                this.needRefreshAction = isExpandable;
            }
            // A load started earlier that is still expanding gets its spinner back on this
            // instance.
            if (Audio271952_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            this.rotation = d.getRotation();

        // Colors are taken from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * The menu item id is the track index and the group id selects the action. An id of -1 and
     * unknown groups go to the superclass; every other path, including a break inside the switch,
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            case UST_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Setting a system sound needs the write-settings permission first; without it
                    // the action is parked in the pending pair and the user is sent to the
                    // settings screen, and onActivityResult resumes it.
                    if (canWriteSettings())
                        setAudioAsType(UST_RINGTONE, id);
                    else
                        showWriteSettingsPermission(UST_RINGTONE, id);
                    return true;
                }
                break;

            case UST_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings())
                        setAudioAsType(UST_NOTIFICATION, id);
                    else
                        showWriteSettingsPermission(UST_NOTIFICATION, id);
                    return true;
                }
                break;

            case UST_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings())
                        setAudioAsType(UST_ALARM, id);
                    else
                        showWriteSettingsPermission(UST_ALARM, id);
                    return true;
                }
                break;

            case UST_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String msg = describeItem(selectedItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case Menus.TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // Only stores the item and shows the spinner; onPrepareDialog for
                        // GET_STREAM_INFO starts the actual fetch.
                        pendingItem = selectedItem;
                        showDialog(Dialogs.GET_STREAM_INFO);
                    }
                }
                return true;

            case Menus.DOWNLOAD_AND_PLAY:
                if (this.playlist == null)
                    break;
                AudioItem record = playlist.getItem(id);
                // Download actions accept only remote items that are not streams; other items are
                // ignored.
                if (record == null || !record.isRemote() || record.source.isStream())
                    break;

                // Each download gets its own request code because pending intents that differ only
                // in extras are treated as the same one, so a shared code would reuse an earlier
                // download's track index and title.
                int requestCode = IdGenerator.next();
                String title = record.title;

                Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", playlist.id);

                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio271952_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty())
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", title);

                // The player also gets a pending intent that reloads the stored playlist file
                // through the manager, so it can rebuild the list when the download finishes.
                Intent loader = Audio271952_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loader, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoPlayIntent != null) {
                    // With the cache service bound the download is requested directly; otherwise
                    // the service is started with a DOWNLOAD intent carrying the same uri,
                    // autoplay flag and pending intent.
                    if (cacheService != null)
                        cacheService.download(record.uri, false, true, autoPlayIntent);
                    else {
                        intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", record.uri);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }
                    Audio271952.this.getEventName();
                    Audio271952.this.getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case Menus.QUEUE_DOWNLOAD:
                if (this.playlist == null)
                    break;
                record = playlist.getItem(id);
                if (record == null || !record.isRemote() || record.source.isStream())
                    break;
                if (cacheService != null)
                    cacheService.startDownload(record.uri);
                else {
                    intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", record.uri);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case Menus.CANCEL_DOWNLOAD:
                // Cancel needs the bound cache service; there is no intent fallback for it.
                if (this.playlist == null || cacheService == null)
                    break;
                record = playlist.getItem(id);
                if (record != null)
                    cacheService.cancelDownload(record.uri);
                break;

            case Menus.DELETE_FROM_CACHE:
                if (this.playlist != null) {
                    record = playlist.getItem(id);
                    if (record != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(record.uri);
                        else {
                            intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", record.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case Menus.PLAY_THIS_TRACK:
            case Menus.PLAY_FROM_HERE:
                playTrack(id);
                Audio271952.this.getEventName();
                Audio271952.this.getActivityTitleForAnalytics();
                break;

            case Menus.PAUSE_THIS_TRACK:
                // Pause and stop apply only when the player holds this playlist and the index is
                // playable; otherwise the item is ignored.
                if (player != null && playlist != null &&
                    playlist.isSameAs(player.getPlaylist()) && playlist.isPlayable(id)) {
                    player.startIndex = 0;
                    player.setAutoStart(false);
                    Intent pauseIntent = new Intent(player.getPauseAction(), null,
                            this, player.getClass());
                    startService(pauseIntent);
                }
                break;

            case Menus.STOP_THIS_TRACK:
                if (player != null && playlist != null &&
                    playlist.isSameAs(player.getPlaylist()) && playlist.isPlayable(id)) {
                    player.startIndex = 0;
                    player.setAutoStart(false);
                    Intent stopIntent = new Intent(player.getStopAction(), null,
                            this, player.getClass());
                    startService(stopIntent);
                }
                break;

            case Menus.RESTART_THIS_TRACK:
                if (player != null && playlist != null) {
                    // When the player holds this playlist the track is sought to 0 and its stored
                    // cache progress reset; on another list only the stored progress is reset. The
                    // list is redrawn only when something changed and an adapter exists.
                    boolean changed = false;
                    if (playlist.isSameAs(player.getPlaylist()) && playlist.isPlayable(id)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        player.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the long-press menu for a valid index only. Each entry's group is its action and its
     * item id is the track index; the info entry needs a real item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menus.TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(UST_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(UST_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(UST_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(UST_SHARE, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Permission is read again from the system instead of from resultCode. When granted, the
        // parked action resumes, which may then ask for storage permission; when denied, the pair
        // is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAudioAsType(this.pendingRequestCode, pendingTrackIndex);
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters all three receivers, so broadcasts sent while stopped
     * cannot touch the views; onStart sets all of these up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio271952_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Clearing seekBar also ends the progress updater at its next run.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: if the manager reports EXPANDED the list is
        // expanded again from resources, and if SAVED it is reloaded from the file with a 24-hour
        // maximum age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio271952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The info item is written only when a fetch is pending, so onCreate restores it as null
        // otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start, so a preference change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marked as binding before the call so a second onStart before the connection arrives
            // does not bind again.
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 0x0001);
        }
        // The cache service is bound only when not already bound, and cacheBound takes
        // bindService's result.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0x0001);

        // Player broadcasts for state, text, position, track and errors all go to one receiver,
        // which filters by action.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        // Every reply from the playlist manager, including errors, reaches one receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The player may still be null here, so the controls first show the no-track state;
        // onServiceConnected refreshes them again once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /***************************************
     * Input/Output Methods                *
     **************************************/

    @Override
    public void onItemClick(int id) {
        // Negative ids are ignored.
        if (id < 0)
            return;

        playTrack(id);
        Audio271952.this.getEventName();
        Audio271952.this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        String action;
        Intent intent;

        switch (id) {

            case R.id.play: {
                if (player == null)
                    break;
                // Play hands this playlist to the player and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                player.setPlaylist(playlist);
                player.startIndex = 0;
                action = player.getPlayAction();
                intent = new Intent(action, null, this, player.getClass());
                int startTrack = 0;
                if (playlist != null)
                    startTrack = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio271952.this.getEventName();
                Audio271952.this.getActivityTitleForAnalytics();
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE from the saved mode and shows a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }

            case R.id.pause: {
                if (player == null)
                    break;
                action = player.getPauseAction();
                intent = new Intent(action, null, this, player.getClass());
                startService(intent);
                break;
            }

            case R.id.stop: {
                if (player == null)
                    break;
                action = player.getStopAction();
                intent = new Intent(action, null, this, player.getClass());
                startService(intent);
                break;
            }

            case R.id.prev: {
                // When the player holds this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, so the next play
                // starts there. Without a playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    action = player.getPrevAction();
                    intent = new Intent(action, null, this, player.getClass());
                    startService(intent);
                    break;
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    action = player.getNextAction();
                    intent = new Intent(action, null, this, player.getClass());
                    startService(intent);
                    break;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

        }
    }

    /***************************************
     * Broadcast Receivers                 *
     **************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean completed = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies playlist manager replies: a loaded or expanded playlist replaces the local one and
     * is merged with the player's list, a failed load triggers a rebuild from resources, and an
     * expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean completed = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (completed) {
                // Worked out before the swap, by comparing the player's list with the old local
                // one.
                boolean sameSongs = true;
                if (Audio271952.this.player == null)
                    sameSongs = false;
                else if (Audio271952.this.player.getPlaylist() != null)
                    sameSongs = Audio271952.this.player.getPlaylist().isSameAs(Audio271952.this.playlist);

                Playlist.RepeatMode repeatMode = Audio271952.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271952.this.getSavedShuffleMode();

                // The manager publishes its result through a static current playlist; the saved
                // shuffle and repeat modes are applied to it because the file's own modes may be
                // out of date.
                Playlist playlist = Audio271952_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio271952.this.playlist = playlist;
                    Audio271952.this.playlist.repeatMode = repeatMode;
                    Audio271952.this.playlist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the player, keeping its current track and state.
                    if (Audio271952.this.player != null &&
                        Audio271952.this.playlist != null) {
                        Playlist src = Audio271952.this.player.getPlaylist();
                        sync:
                        {
                            if (src != null) {
                                Playlist.prepare();
                                // When the player's list is not the same songs, the sync block is
                                // left and the player keeps its own list. Otherwise the current
                                // index is carried over: src's index if it still points at the
                                // playing item, else the playing item's position in the new list,
                                // found by item and then by uri.
                                if (!src.matches(Audio271952.this.playlist)) {
                                    if (!src.isSameAs(Audio271952.this.playlist))
                                        break sync;

                                    int index = src.getCurrentIndex();
                                    // Example: src's index 3 points at track X but the player is
                                    // on Y; Y sits at 5 in the new list, so 5 becomes current. If
                                    // Y is found nowhere, -1 fails isValidIndex and the index is
                                    // left alone.
                                    if (index == -1 || !AudioItem.isSameTrack(src.getItem(index), player.getCurrentItem())) {
                                        AudioItem playing = player.getCurrentItem();
                                        if (playing != null) {
                                            index = Audio271952.this.playlist.indexOf(playing);
                                            if (index == -1)
                                                index = Audio271952.this.playlist.indexOfUri(playing.uri);
                                        }
                                        else
                                            index = -1;
                                    }

                                    if (Audio271952.this.playlist.isValidIndex(index))
                                        Audio271952.this.playlist.setCurrentIndex(index);
                                }
                                // The player's playback state is copied so the list can show the
                                // right state for the current track.
                                Audio271952.this.playlist.playbackState = Audio271952.this.player.getPlaybackState();
                            }
                            Audio271952.this.player.setPlaylist(Audio271952.this.playlist);
                            Audio271952.this.player.startIndex = 0;
                        }
                    }

                    Audio271952.this.refreshAdapter();
                    updateShuffleIndicator(Audio271952.this.getSavedShuffleMode());
                    updateRepeatIndicator(Audio271952.this.getSavedRepeatMode());

                    // The merged list is written back to the file so a later load gets the same
                    // order and modes.
                    savePlaylist();

                    if (sameSongs) {
                        Audio271952.this.player.setPlaylist(Audio271952.this.playlist);
                        Audio271952.this.player.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track makes the current time blink again, as onServiceConnected
                    // also does.
                    if (player != null && isPlayingCurrentPlaylist() &&
                        player.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

                return;
            }

            boolean error = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            if (error) {
                // No saved playlist could be read; rebuild it from the resources.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded playlist, without saving here, because the expand
                // request already asked the manager to save afterwards.
                boolean sameSongs = true;
                if (Audio271952.this.player == null)
                    sameSongs = false;
                else if (Audio271952.this.player.getPlaylist() != null)
                    sameSongs = Audio271952.this.player.getPlaylist().isSameAs(Audio271952.this.playlist);

                Playlist.RepeatMode repeatMode = Audio271952.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271952.this.getSavedShuffleMode();

                Playlist playlist = Audio271952_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio271952.this.playlist = playlist;
                    Audio271952.this.playlist.repeatMode = repeatMode;
                    Audio271952.this.playlist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the player, keeping its current track and state.
                    if (Audio271952.this.player != null &&
                        Audio271952.this.playlist != null) {
                        Playlist src = Audio271952.this.player.getPlaylist();
                        sync:
                        {
                            if (src != null) {
                                Playlist.prepare();
                                if (!src.matches(Audio271952.this.playlist)) {
                                    if (!src.isSameAs(Audio271952.this.playlist))
                                        break sync;

                                    int index = src.getCurrentIndex();
                                    if (index == -1 || !AudioItem.isSameTrack(src.getItem(index), player.getCurrentItem())) {
                                        AudioItem playing = player.getCurrentItem();
                                        if (playing != null) {
                                            index = Audio271952.this.playlist.indexOf(playing);
                                            if (index == -1)
                                                index = Audio271952.this.playlist.indexOfUri(playing.uri);
                                        }
                                        else
                                            index = -1;
                                    }

                                    if (Audio271952.this.playlist.isValidIndex(index))
                                        Audio271952.this.playlist.setCurrentIndex(index);
                                }
                                Audio271952.this.playlist.playbackState = Audio271952.this.player.getPlaybackState();
                            }
                            Audio271952.this.player.setPlaylist(Audio271952.this.playlist);
                            Audio271952.this.player.startIndex = 0;
                        }
                    }

                    Audio271952.this.refreshAdapter();
                    updateShuffleIndicator(Audio271952.this.getSavedShuffleMode());
                    updateRepeatIndicator(Audio271952.this.getSavedRepeatMode());

                    if (sameSongs) {
                        Audio271952.this.player.setPlaylist(Audio271952.this.playlist);
                        Audio271952.this.player.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else {
                boolean saved = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                if (!saved) {
                    boolean playlistError = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.broadcast.ERROR".equals(action);
                    if (playlistError) {
                        String str = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                        if (str != null) {
                            // The status extra is an enum name; a name that is not a
                            // PlaylistStatus constant throws. Only an expanding error changes the
                            // screen, by hiding the spinner.
                            PlaylistStatus status = PlaylistStatus.valueOf(str);
                            switch (status) {

                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;

                                case ERROR_EXPANDING:
                                    hideRefreshProgress();
                                    break;
                            }
                        }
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
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the player
     * holds this playlist, so playback of another screen's list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            boolean stateChanged = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action);
            if (stateChanged) {
                String stateName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);

                // Stopped resets time and buttons and blanks a title holding a status message;
                // Playing refreshes everything; Paused starts the blink; Preparing shows the new
                // title and the pause button at 0:00. The list is then redrawn to show each
                // track's state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop cleared it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(Audio271952.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Preparing:
                        if (player != null)
                            setTrackTitle(player.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                boolean positionChanged = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action);
                if (positionChanged) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                }
                else {
                    boolean textChanged = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (textChanged) {
                        String text = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                        // An empty text shows the no_track string.
                        if (text == null || text.length() == 0)
                            text = Audio271952.this.getString(R.string.no_track);
                        else {
                            // While stopped with a status message shown, keep the title blank.
                            if (player != null && player.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(Audio271952.this.getString(R.string.no_track)))
                                text = "";
                        }
                        Audio271952.this.setTrackTitle(text);
                    }
                    else {
                        boolean trackChanged = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action);
                        if (trackChanged) {
                            // Nothing to update for a track change.
                        }
                        else {
                            boolean error = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action);
                            if (error) {
                                // The error message becomes the title and statusText, so
                                // refreshPlaybackUi leaves it in place until the title goes back
                                // to no_track.
                                String msg = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                                if (msg != null) {
                                    Audio271952.this.setTrackTitle(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***************************************
     * Service Objects                     *
     **************************************/

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            player = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (player != null && isPlayingCurrentPlaylist()) {
                if (player.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // An empty player takes our playlist; a matching one replaces ours.
            if (playlist != null && player != null) {
                Playlist src = player.getPlaylist();

                if (src == null || src.size() == 0) {
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    player.setAutoStart(false);
                }
                else if (playlist.isSameAs(src)) {
                    playlist = src;
                    player.startIndex = 0;
                    player.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(src);
                }

                // An explicit auto-play track wins over the plain pending flag. This runs only
                // when a playlist already exists; if the playlist is still loading, refreshAdapter
                // issues the play once it arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service picks its cache files and a CacheSyncTask is started to bring
     * the cache records in line with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio271952_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio271952.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /***************************************
     * Private Methods                     *
     **************************************/

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Parks the action in the pending pair and asks the user to open the system write-settings
     * screen for this package; the answer comes back in onActivityResult. Any other button or a
     * cancel clears the pair.
     */
    private void showWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int response) {
                switch (response) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio271952.this.getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, confirmer, canceller);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button code it receives.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceller)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller)
                .create().show();
    }

    /**
     * Applies the mode to the player and the local playlist, updates the indicator, stores the
     * mode name under "REPEAT_MODE" with a synchronous commit, and shows msg only when it is
     * non-empty; the menu passes null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (player != null)
            player.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Our playlist is shuffled first. The player's list is shuffled only if matches says it isn't
     * ours, so a shared list isn't shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // This local shadows the field; this.playlist below still means this screen's list.
        Playlist playlist = player != null ? player.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (this.playlist != null)
                    reshuffle = !playlist.matches(this.playlist);
                if (reshuffle)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getSavedShuffleMode and onPrepareOptionsMenu
                // read back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent color,
     * and ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor; SHUFFLE keeps the current drawable and tints
     * it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;

                case SHUFFLE:
                    color = this.accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blink and forces the time text visible so it is not left hidden mid-blink; nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking()
    {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time view's visibility; blinkVisible starts false, so the first
     * tick hides the text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Exactly one of play and pause is visible: pause only when the caller says the player is
     * active and the player holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playerActive)
    {
        boolean playingVisible;

        if (playerActive && isPlayingCurrentPlaylist()) {
            playingVisible = true;
        }
        else {
            playingVisible = false;
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) Audio271952.this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (playingVisible)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) Audio271952.this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (playingVisible)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the bound player holds a list with the same songs as this one, whether or not it
     * is playing; broadcasts and transport buttons act on the player only when this holds.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isLoaded = (this.player != null && this.playlist != null &&
                            this.playlist.isSameAs(this.player.getPlaylist()));
        return isLoaded;
    }

    /**
     * Runs on a worker thread and reads the activity's playlist, player and cache service
     * directly. It returns whether any cache record changed, and the list is redrawn only then.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio271952 activity;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autocache = CacheSettings.isAutoCacheEnabled();
                boolean queue = CacheSettings.isCacheQueueEnabled();
                if (activity.player != null) {
                    AudioItem playerItem;
                    // The player's current item counts as this list's track only when the player
                    // holds this playlist; otherwise an empty item is used, which matches no row.
                    boolean playerIsThis = activity.playlist.isSameAs(activity.player.getPlaylist());
                    if (playerIsThis)
                        playerItem = activity.player.getCurrentItem();
                    else
                        playerItem = AudioItem.empty();

                    int songCount = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop cancelling the task ends
                    // the loop early.
                    for (int index = 0; index < songCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isPlayer = item.isSameTrack(playerItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem rec = activity.cacheService.getItem(uri);
                            if (rec.cached) {
                                // A record marked cached stays cached only when auto-cache is on
                                // and its file exists; with auto-cache off the flag is always
                                // cleared.
                                boolean verify = autocache;
                                if (verify) {
                                    verify = (activity.cacheService != null &&
                                            rec.filename != null &&
                                            rec.filename.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(rec.filename)).exists()));
                                }
                                if (!verify) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (rec.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record that is not yet marked cached becomes cached
                                // if its file exists, and otherwise drops back to NONE.
                                boolean verify = autocache;
                                if (verify) {
                                    verify = (activity.cacheService != null &&
                                            rec.filename != null &&
                                            rec.filename.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(rec.filename)).exists()));
                                }
                                if (verify)
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = rec.state;
                            // Queued downloads are restarted when the queue setting is on, for
                            // remote non-stream items only; a PLAYING or STREAMING mark on any row
                            // but the player's current track becomes STOPPED.
                            if (queue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isStream())
                                    activity.cacheService.startDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playerIsThis || !isPlayer) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (!playerIsThis || !isPlayer)
                            continue;
                        // The player's current row is then set to STREAMING, PLAYING or PAUSED to
                        // match the player; rows that are neither playing nor paused are left as
                        // they are.
                        if (activity.player.isPlaying()) {
                            if (activity.player.isStreaming())
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        else {
                            if (!activity.player.isPaused())
                                continue;
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                }
                else {
                    // Without a player only the cached flags are checked; queued items are not
                    // restarted and play states are not touched.
                    int songCount = activity.playlist.size();
                    for (int index = 0; index < songCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem rec = activity.cacheService.getItem(uri);
                            if (rec.cached) {
                                boolean verify = autocache;
                                if (verify) {
                                    verify = (activity.cacheService != null &&
                                              rec.filename != null &&
                                              rec.filename.length() > 0 &&
                                              (new File(activity.cacheService.getFilePath(rec.filename)).exists()));
                                }
                                if (!verify)
                                    activity.cacheService.setCached(uri, false);
                                else
                                    continue;
                            }
                            else if (rec.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verify = autocache;
                                if (verify) {
                                    verify = (activity.cacheService != null &&
                                              rec.filename != null &&
                                              rec.filename.length() > 0 &&
                                              (new File(activity.cacheService.getFilePath(rec.filename)).exists()));
                                }
                                if (verify)
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean isChanged) {
            // A cancelled task does not redraw, because by then the activity has stopped.
            if (!isCancelled()) {
                if (isChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE request starts, because the
     * service saves that instance to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.action.SAVE",
                null, Audio271952.this, Audio271952_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio271952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Swaps the refresh item for a spinner view; if the menu is not built yet the request is kept
     * in progressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_indicator);
            this.progressPending = false;
        }
        else
            this.progressPending = true;
    }

    private void hideRefreshProgress()
    {
        if (this.refreshItem != null)
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        this.progressPending = false;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the decision logic stays
        // right until the view appears.
        this.statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String msg)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(msg);
    }

    private void setTotalTime(String msg)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(msg);
    }

    private boolean differsFromLastBad(String html)
    {
        // Example: uri "s" with lastBadHtml "t" gives true; uri "t", or a null uri, gives false.
        if (html != null && !html.equals(this.lastBadHtml))
            return true;
        return false;
    }

    private void playTrack(int index) {
        // The local current index is set first so the list highlights the track even when no
        // player is bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The track comes from the adapter; with no adapter, no item or no player, nothing is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.startIndex = 0;
            player.setAutoStart(false);
            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi put the new track's title in place.
            titleView = null;
            // If the player is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 0x0001);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, modes and owner, then sends
     * EXPAND with the four resource array ids and asks for a save afterwards. The result returns
     * as PLAYLIST_EXPANDED, and the spinner shows meanwhile.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio271952_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audio271952/playlist_755236_647135_271952";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio271952_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271952_track_files);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271952_track_titles);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271952_track_descriptions);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271952_track_types);

        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Reads the repeat mode by name, defaulting to OFF. A stored "ALL_TRACKS" gives ALL_TRACKS; a
     * name that is not a constant throws. The playlist and player fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.player != null)
                repeatMode = this.player.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.player != null)
                shuffleMode = this.player.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * requestCode is a UST_* group id. It and trackIndex are stored first, so a
     * permission result or a confirm dialog can resume with them.
     */
    private void setAudioAsType(int requestCode, int trackIndex) {

        String msg;
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int ringtoneType = RingtoneManager.TYPE_RINGTONE;

        // If we need storage permission, request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After the explanation dialog the request is sent with pendingRequestCode, so
                // onRequestPermissionsResult can map it back to a ringtone type; a negative answer
                // or cancel clears the pair.
                DialogInterface.OnClickListener confirmer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio271952.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, confirmer, canceller);
                return;
            }

            // Without an explanation the request goes out at once; the pair stays set until
            // onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // With storage permission granted, each UST_* code maps to its RingtoneManager type, and
        // the pair is cleared because the action has been sent.
        switch (requestCode) {

            case UST_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(trackIndex, ringtoneType);
                break;

            case UST_NOTIFICATION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(trackIndex, ringtoneType);
                break;

            case UST_ALARM:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(trackIndex, ringtoneType);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks that external storage is mounted, that the index names an item, that the item is not
     * a live stream, and that a ringtone is set only with telephony; it then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a toast naming the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String msg;

        // Setting a sound needs mounted external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist != null && playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
            msg = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException. Both callers pass only those three types.
     */
    private String ringtoneTypeName(int mediaType)
    {
        int id;

        String msg;
        switch (mediaType) {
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
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        msg = getString(id);
        return msg;
    }

    /**
     * Looks up the seek bar again on each call. When the player holds this list it sets max and
     * progress, the times and, unless a status message is showing, the title; otherwise it
     * disables the bar and shows the no-track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (player != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (player.hasTrack()) {
                    this.seekBar.setMax(player.getDuration());

                    if (this.titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        String trackTitle = player.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int position = player.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = player.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (player.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    this.seekBar.setProgress(0);

                // Only user drags seek, and only while the player holds this list; the time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser && player != null) {
                            if (isPlayingCurrentPlaylist())
                                player.seekTo(seekPosition);
                            setCurrentTime(TimeFormat.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(player.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as both row listeners, and later only swaps its
     * playlist. It then restores the saved scroll row and issues any pending auto-play now that a
     * playlist exists.
     */
    private void refreshAdapter() {
        if (this.recycler == null)
            return;

        if (this.recycler.getAdapter() == null) {
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio271952);
            recycler.setAdapter(mAdapter);
        }
        else {
            PlaylistAdapter mAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (mAdapter != null)
                mAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row stored by savePlaybackPosition, read from this activity's own preferences.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && player != null) {
            boolean sameSongs;

            // The requested track plays when the player reports active, or when it is paused on a
            // different list; the request is consumed either way. Pending auto-play plays track 0
            // under the same test.
            if (this.autoPlayTrack >= 0) {
                sameSongs = playlist.isSameAs(player.getPlaylist());
                if (player.isActive() || (player.isPaused() && !sameSongs))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                sameSongs = playlist.isSameAs(player.getPlaylist());
                if (player.isActive() || (player.isPaused() && !sameSongs))
                    playTrack(0);
            }
            else
                return;

            this.autoPlayPending = false;
        }
    }

    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A fixed named preferences file, separate from the per-activity getPreferences store used for
     * the list row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", MODE_PRIVATE);
    }

    private boolean hasTelephony()
    {
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // means none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean ok = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return ok;
    }

    /**
     * Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)",
     * followed by the uri if the item is shareable. With no title only the uri is used. The result
     * is always wrapped in the listening_to string, and a null item gives that string with "".
     */
    private String describeItem(AudioItem item)
    {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumAvailable = (album != null && album.length() > 0);
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);

                title = itemTitle;
                if (albumAvailable || artistAvailable || yearAvailable) {
                    title += " (";
                    if (albumAvailable) {
                        title += album;
                        if (artistAvailable)
                            title += ", " + artist;
                        if (yearAvailable)
                            title += ", " + year;
                    }
                    else if (artistAvailable) {
                        title += artist;
                        if (yearAvailable)
                            title += ", " + year;
                    }
                    else if (yearAvailable)
                        title += year;

                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing maxAge as the maximum age in
     * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio271952.PlaylistManager.action.LOAD", null,
                Audio271952.this, Audio271952_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaybackPosition() {
        int index = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Fills the info fields from a stream status and shows the dialog through the handler. The
     * item title gets the song title after a blank line, the status lines go into the
     * stream-status text, and artist, album and year are cleared so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialogs.GET_STREAM_INFO);

                    // Compared by reference with StreamStatus.empty(); for that object, or null,
                    // only the item title and description are shown.
                    if (info != null && info != StreamStatus.empty()) {
                        String sep = System.getProperty("line.separator");
                        String sep2 = sep + sep;

                        StringBuilder sb = new StringBuilder();

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += sep2 + info.getSongTitle();

                        sb.append(getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static class Dialogs {
        private Dialogs() {}
        static final int TRACK_INFO = 2;
        static final int GET_STREAM_INFO = 3;
    }

    /**
     * Context menu group ids; they differ from the UST_* values 1 to 4, so onContextItemSelected
     * can dispatch every action on the group id alone.
     */
    private static class Menus {
        private Menus() {}
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int QUEUE_DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY_THIS_TRACK = 14;
        static final int PLAY_FROM_HERE = 15;
        static final int PAUSE_THIS_TRACK = 16;
        static final int STOP_THIS_TRACK = 17;
        static final int RESTART_THIS_TRACK = 18;
        static final int DELETE_FROM_CACHE = 19;
    }

}
