/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar holding play, pause,
 * previous and next buttons, a seek bar, time labels and shuffle and repeat indicators. The screen
 * binds to AudioService for playback and to AudioCacheService for each track's cache state. The
 * playlist is either built at once from string-array resources or, when the resources mark it
 * expandable, loaded, expanded and saved by Audio272105_PlaylistManager, whose local broadcasts
 * return to PlaylistManagerReceiver and reach the service through syncServicePlaylist. Playback
 * state comes back through AudioServiceReceiver broadcasts and through syncPlaybackState, which
 * reads the bound service directly. Shuffle and repeat modes are kept in SharedPreferences and
 * pushed to both the local and the service playlist. Row context menus drive sharing, track info
 * dialogs, cache actions and setting a track as ringtone, notification or alarm sound through the
 * write-settings and storage permission steps.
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
import android.text.format.DateUtils;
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
 * The activity serves as the click listener for every control button and as both the row-click and
 * the context-menu listener of PlaylistAdapter; refreshAdapter passes this same instance to the
 * adapter for each of those roles.
 */
public class Audio272105 extends MivorioActivity  implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public Audio272105()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes from the single static ParentChecker that all instances share, queried
        // with the fixed key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, so the allowed parents change
        // by editing that resource and not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Holds -1 until onCreate asks ActivityStyleUtils for the index, which happens once per
     * instance; the share paths pass it to getScreenTitle for their fallback text.
     */
    int screenIndex = -1;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity uses the same checker object.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation, and several paths compare it with R.string.no_track to decide whether the
     * service's title may replace it.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen; onActivityResult matches this value, so
     * it must stay apart from the context-menu groups 1 to 3 that serve as permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Together with pendingTrackIndex this holds a ringtone request across an asynchronous
     * permission step; -1 in either means nothing is pending, and both are set and reset as a
     * pair.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy; callers check
     * it for null before use, since it stays null until the first connection.
     */
    private AudioService audioService;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so their
     * broadcasts stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when cacheConnection connects; CacheSyncTask and the cache context actions use it, and
     * several actions fall back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The controls background color last received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation task; startCacheSync cancels any earlier one before
     * starting another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * The inflated layout of the track info dialog, created once in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the reading position.
     */
    View trackInfoView;
    /**
     * The vertical offset of the track info scroll view; onPrepareDialog scrolls back to it, and
     * showTrackInfo sets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared when the fetch ends or is cancelled, and saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track info task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * isNewHtml treats a URI equal to this value as not new, which skips the stream metadata
     * fetch; volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources are marked expandable; the playlist then comes through
     * Audio272105_PlaylistManager, is saved in onStop and reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play index is set, the first place that has both a playlist
     * and the service plays track 0 and clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Taken from the "AutoPlayTrack" extra only on a fresh start; onServiceConnected or
     * refreshAdapter, whichever first has both a playlist and the service, consumes it and resets
     * it to -1.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first visible row and refreshAdapter can scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These group ids are added to each row's context menu and read back through getGroupId.
     * Groups 1 to 3 also serve as permission request codes in setRingtoneWithPermission and
     * onRequestPermissionsResult. They must therefore stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS (50), which is the request code for the write-settings screen.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Group for the track info entry; onContextItemSelected sends it to the progress dialog that
     * fetches the info.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share values with the
     * menu groups, but dialog ids and menu groups are separate number spaces.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onContextItemSelected dispatches on these group values alongside the ringtone, share and
     * info groups, so each must differ from every other group in that switch.
     */
    private static final int CACHING_CONTEXT_MENU_GROUP = 11;
    private static final int UNCACHING_CONTEXT_MENU_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_NOW_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int REVERT_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_FROM_CACHE_CONTEXT_MENU_GROUP = 19;

    /**
     * The refresh item of the options menu, or null before the menu exists or when the menu
     * dropped the item; startRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; it is cleared by the dialog's OK and
     * cancel handlers and restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by a freshly loaded one in PlaylistManagerReceiver, and is read by
     * nearly every control path.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCache;
    /**
     * The control views are looked up lazily and cached; onStop sets seekBar and titleView back to
     * null so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tints for the active and inactive controls; applyToolbarTheme may replace both from
     * the toolbar theme or a swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * showToast reuses this one Toast, setting new text on it each time.
     */
    private Toast toast = null;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop; it keeps onStart from binding
     * twice while a bind is outstanding, and makes onStop unbind even when the connection has not
     * arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches: the first four decide which entries the row context menu offers and which
     * group actions onContextItemSelected carries out, and shareMenuEnabled decides whether the
     * share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity object is built, so its posts run on the main thread; the track
     * info paths use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one item. Example: title "T", album "A", artist "R", year "Y"
     * gives "T (A, R, Y)". Without an album it gives "T (R, Y)", and with only a year "T (Y)".
     * When isShareable holds, a space and the URL follow. An item with no title yields just its
     * URL, with no extra URL added. A null item or an empty URL yields an empty track part, still
     * wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // trackInfo stays empty for a null item, and also for an item with neither a title nor a
        // URL.
        String trackInfo = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackInfo = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }

        // trackInfo is passed as the single format argument of the listening_to string.
        String str = getString(R.string.listening_to, trackInfo);
        return str;
    }

    private static String getEventName()
    {
        // The result is the fixed string "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the Toast is created on first use and then kept in
        // the toast field.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A fixed preferences file for this screen; shuffle mode is kept under "PLAYLIST_MODE" and
        // repeat mode under "REPEAT_MODE".
        SharedPreferences prefs = getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Reads the saved mode name, defaulting to the SEQUENTIAL name when nothing is stored, so
        // a first run starts in sequential order.
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode playMode = null;
        if (preferences != null)
        {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that no longer names a
            // ShuffleMode constant.
            playMode = Playlist.ShuffleMode.valueOf(name);
        }
        // Reached only when getSharedPreferences returned null; the fallback tries the local
        // playlist, then the service, then SEQUENTIAL.
        if (playMode == null)
        {
            if (playlist != null)
            {
                playMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playMode = audioService.getShuffleMode();
            }
            else
            {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same pattern as getSavedShuffleMode: the stored "REPEAT_MODE" name, defaulting to OFF,
        // with the playlist, service and OFF as fallbacks when no preferences object is returned.
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playMode)
    {
        // Looks the indicator up by id at each call; when the layout has no shuffle indicator
        // nothing changes.
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch (playMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The SHUFFLE case only tints the indicator with the active color and keeps
                // whatever image it already shows.
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playMode, String message)
    {
        // Applies the mode to the local playlist, then the service's playlist, then the indicator,
        // the stored preference and the optional toast, in that order.
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            // Switching to SEQUENTIAL only changes the mode field here; no reordering happens for
            // it.
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the mode as well, so playback order follows the indicator
        // even when that playlist is a different object.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;

                if (playlist != null)
                {
                    // When Playlist.matches reports the service's playlist as the same as the
                    // local one, it is not shuffled a second time after the local shuffle above.
                    if (servicePlaylist.matches(playlist))
                    {
                        shuffle = false;
                    }
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before the preference is written, so the screen reflects the
        // new mode even if the write fails.
        updateShuffleIndicator(playMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes synchronously and the next getSavedShuffleMode reads this value,
                // which is what the shuffle button toggles from.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF and any other mode show the plain repeat icon in the inactive color; ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service receives the mode through setRepeatMode, while the local playlist's field is
        // set directly; the chosen mode is then shown and stored under "REPEAT_MODE".
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private boolean hasPhoneService()
    {
        // Counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null
        // TelephonyManager also counts as a phone. The ringtone menu entry and the ringtone action
        // depend on this.
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for writing system settings, so the answer there
        // is true; from API 23 on it comes from Settings.System.canWrite.
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }

        return allowed;
    }

    private String getSetTypeName(int ringtoneType)
    {
        int resId;

        // Expects a RingtoneManager type: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM
        // 4. Passing a context-menu group such as 3 for alarm reaches the default branch and
        // throws.
        switch (ringtoneType)
        {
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
                // Thrown as IllegalArgumentException; startSetRingtone calls this only to build
                // its failure toasts.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void startSetRingtone(int position, int ringtoneType)
    {
        // Checks run in order: external storage mounted, a playlist present, a valid row index, a
        // non-stream track, then a phone when the type is ringtone. The first failed check shows a
        // long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid index, such as a pending index already reset to -1, leaves item null
                // and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the requested sound type.
                    if (item.source.isStream())
                    {
                        Toast.makeText(Audio272105.this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone cannot be set on a device whose TelephonyManager reports no
                        // phone; notification and alarm sounds are still allowed here.
                        Toast.makeText(Audio272105.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the track, the playlist's asset folder and
                        // the RingtoneManager type; its outcome comes back as RINGTONE_SET or
                        // ERROR broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio272105.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio272105.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio272105.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio272105.this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // The requestCode parameter here is a context-menu group (CONTEXT_MENU_GROUP_RINGTONE,
        // _NOTIFICATION or _ALARM), not a RingtoneManager type. It is stored as the permission
        // request code, and the switch further down converts it to the RingtoneManager constant.
        // Passing it straight to startSetRingtone would go wrong for the alarm, because the group
        // value is 3 while RingtoneManager.TYPE_ALARM is 4.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        // The pending code and index are kept in fields because the permission answer arrives
        // later in onRequestPermissionsResult. Every exit that does not go on to request the
        // permission resets both to -1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog sends both buttons to this one listener, so the switch below
                // tells OK and Cancel apart by the which value.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in the
                                        // callback onRequestPermissionsResult() method.
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // Uses the field rather than the parameter, and the field
                                        // still holds the group because nothing has reset it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio272105.this, permissions, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                // Request the permission. The result will be received in the
                // callback onRequestPermissionsResult() method.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Storage permission is already granted, so the group is mapped to its RingtoneManager
            // type and the ringtone service starts at once; a value outside groups 1 to 3 does
            // nothing.
            switch (requestCode)
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // This path needs no callback, so the pending pair is cleared as soon as the service
            // has been started.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share the same click listener, and the cancel listener covers closing the
        // dialog with back or an outside tap.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system write-settings screen for this package. The answer returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS, which re-checks canWriteSettings and then
     * goes through the storage-permission step with the saved code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.elninoluigi.lagu.sholawat.terbaru.online"));
                                // The settings screen reports no useful result code, so
                                // onActivityResult checks canWriteSettings again instead of
                                // reading resultCode.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Example: the user picks Alarm on row 5 without write access, so the pending pair is (3,
        // 5); after returning with access granted, setRingtoneWithPermission(3, 5) runs and ends
        // in startSetRingtone(5, TYPE_ALARM).
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            boolean allowed = canWriteSettings();
            if (allowed)
            {
                // Both pending values must be set, since either being -1 means the request was
                // dropped while the settings screen was open.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the context-menu group that asked; for example, code 2 granted with
        // a pending index of 4 calls startSetRingtone(4, TYPE_NOTIFICATION). Other codes go to the
        // base class.
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after the switch so startSetRingtone above still reads the saved index; every
        // request code, including ones passed to the base class, clears the pair.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void playTrack(final int position)
    {
        // The local playlist's current index moves first, so the row highlight and a later play
        // button press use this position.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Takes the track from the adapter, and nothing plays unless both an item exists there and
        // the service is connected.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        // The service receives this playlist, then a play intent carrying the row index as
        // TRACK_INDEX.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // startIndex 0 with autostart off means the service does not start by itself.
            // Playback starts only through the TRACK_INDEX extra sent below.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next syncPlaybackState take the branch that always
            // shows the service's title, even if statusText holds an older title.
            titleView = null;

            // When the service is not yet bound, the bind's onServiceConnected calls
            // syncPlaybackState; otherwise the screen is brought in line at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackState();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272105_activity_title);
        // The music controls layout is inflated into the stub before any control button is looked
        // up, so buttons inside that layout are found by the findViewById calls below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so
            // R.id.music_controls still finds it later in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // In a new activity playButton is null, so this finds the button; the same cached form is
        // reused in updatePlayPauseButtons.
        playButton = (playButton == null)? ((ImageButton)findViewById(R.id.play)) : playButton;
        if (playButton!= null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (pauseButton == null)? ((ImageButton)findViewById(R.id.pause)) : pauseButton;
        if (pauseButton!= null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Becomes true when a track info fetch was under way before recreation, which widens the
        // allowed playlist age below.
        boolean refresh = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance and used by the share paths for their fallback title.
        if (screenIndex == -1)
        {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // Every key read here is written by onSaveInstanceState under the same name,
        // "LastBad7Html" included; renaming one side loses that value on rotation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                refresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText again and shows it in the title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play index is taken only on a fresh start; after recreation it is -1, so a
            // rotation does not replay the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading, the result will arrive by broadcast;
        // otherwise an expandable playlist is loaded from its saved file and a plain one is built
        // from resources at once.
        if (!Audio272105_PlaylistManager.isLoading(Audio272105.this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272105_track_types,
                    R.array.Audio272105_track_files);
            if (playlistExpandable)
            {
                // Set before the options menu is created so the refresh item stays in it.
                needRefreshAction = true;
                // While track info is shown or being fetched, accept a saved playlist of any age
                loadPlaylist((showingTrackInfo || refresh)? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The same folder string is used in expandPlaylist, and it becomes
                // playlist.folder, which startSetRingtone and the asset info lookup prefix to each
                // track path.
                String folder = "Audio272105/playlist_755236_647135_272105";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = folder;
                builder = builder.withResources(this,
                        R.array.Audio272105_track_files,
                        R.array.Audio272105_track_titles,
                        R.array.Audio272105_track_descriptions,
                        R.array.Audio272105_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Built playlists take the stored shuffle and repeat modes, so the indicators and
                // the list agree from the start.
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();
                // refreshAdapter sets up the list and starts cache sync; with the service usually
                // not yet bound here, auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // The expandable flag is worked out again only on a fresh start; after recreation the
            // restored values for needRefreshAction and playlistExpandable are kept.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio272105_track_types,
                        R.array.Audio272105_track_files);
                needRefreshAction = expandable;
                playlistExpandable = expandable;
            }
            // If the manager is expanding, the spinner is requested now; without a menu yet,
            // startRefreshProgress only records the request.
            if (Audio272105_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation when a display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the control colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same content container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type at each start, so a changed preference applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when there is no binding and none pending; the cache service bind
        // sits inside the same guard, so both services are bound together and onStop releases
        // both.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            String action = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START";

            Intent intent = new Intent(action, null, this, AudioService.class);
            // The bind intent carries the START action and a player type of 0; bindService with
            // BIND_AUTO_CREATE creates the service if needed but does not start playback.
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside the player, for the cache rows and CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on each start and removed in onStop, so state broadcasts reach
        // this screen only while it is started.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Brings the controls in line with any service reference held from an earlier connection;
        // onStop does not clear audioService, so until onServiceConnected replaces it this may
        // read the instance bound before.
        syncPlaybackState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and the playlist's state on each pause, so refreshAdapter can
        // scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs expansion,
        // and a SAVED status reloads the saved file if it is at most 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio272105_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24L times HOUR_IN_MILLIS is 86,400,000 ms; the long literal keeps the product in
                // long arithmetic.
                loadPlaylist(24L * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist on each stop unless a save is already running, so the next load finds
        // the latest order and modes.
        if (playlistExpandable && !Audio272105_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // cancel(true) interrupts the background loop, which checks isCancelled on each row, and
        // keeps its onPostExecute from running after the screen has stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the request was made, since every bindService call needs a
        // matching unbindService; both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so lookups start afresh after a restart; with seekBar null,
        // progressRunnable stops rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track info fetch so its result does not arrive after the activity is gone.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped; the binding itself was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The item is saved only while a fetch is under way, and its presence on restore marks
        // that a fetch was in progress.
        if (pendingTrackItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog shows; otherwise the restore reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back; an invalid index leaves the menu empty.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The track info entry is added only when the row holds an item; without one
                    // the header falls back to a generic title.
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    // The ringtone entry needs both the feature switch and a phone, matching the
                    // check startSetRingtone makes again later.
                    if (hasPhoneService())
                    {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR
            // broadcasts from the service; TRACK_CHANGED is received but changes nothing.
            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are dropped, so another
            // screen's playback never moves this seek bar or title.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the service must always send a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing runs a full sync, which also restarts the one-second progress
                    // updates, then shows Pause and stops the blinking.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the seek bar and the current time to zero; the seek bar is
                    // looked up here in case no sync has found it yet.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track, so a stopped
                        // screen does not keep showing the old track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and Pause ahead of playback and starts
                    // the position at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the duration given to setMax in
                    // syncPlaybackState, and TimeFormat turns it into the label text.
                    int position = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title is
                // not no_track, the text becomes blank, keeping the blank title set by the Stopped
                // case.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title line rather than in a toast.
                String message = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                if (message != null)
                {
                   setTrackTitle(message);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both services through it from the worker thread.
         */
        Audio272105 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            // Becomes true when any cache record is changed, and onPostExecute redraws the list
            // only in that case.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When auto caching is off, keepCache is false, so every record marked cached
                // below is reset to not cached.
                boolean keepCache = CacheSettings.isAutoCacheEnabled();
                boolean downloadQueued = CacheSettings.isCacheQueueEnabled();

                if (activity.audioService != null)
                {
                    String url;
                    CacheItem item;
                    boolean iscached;
                    AudioItem currentItem;

                    // When the service plays a different playlist, the empty item makes
                    // isSameTrack false for every row, so no row is marked playing.
                    boolean isAudioItemValid = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isAudioItemValid)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // AudioItem.empty() stands in for the current item so each comparison
                        // below still has an object to test.
                        currentItem = AudioItem.empty();
                    }

                    boolean issame;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem itemi = activity.playlist.getItem(i);
                        if (itemi != null)
                        {
                            url = itemi.uri;
                            issame = itemi.isSameTrack(currentItem);

                            // Only URLs the cache service tracks are reconciled: a cached record
                            // whose file is gone becomes uncached, and a DOWNLOADED record becomes
                            // cached when its file exists or NONE when it does not.
                            if (activity.audioCacheService.isTracked(url))
                            {
                                item = activity.audioCacheService.getItem(url);
                                // A record still marked cached keeps that mark only while
                                // keepCache holds and its file exists on disk.
                                if (item.cached)
                                {
                                    iscached = keepCache && activity.cacheFileExists(item.filename);
                                    if (!iscached)
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Example: a DOWNLOADED record whose file exists with
                                    // keepCache on is marked cached; with keepCache off the same
                                    // record drops to NONE.
                                    iscached = keepCache && activity.cacheFileExists(item.filename);
                                    if (iscached)
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched above for the queue
                                // and playback checks that follow.
                                CacheItem.CacheState state = item.state;

                                // With queued downloads enabled, a QUEUED remote track that is not
                                // a live stream starts downloading.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (itemi.isRemote() && !itemi.source.isStream())
                                    {
                                        activity.audioCacheService.startDownload(itemi.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track, or belongs to another playlist, is
                                    // set to STOPPED.
                                    if (!isAudioItemValid || !issame)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs for tracked and
                            // untracked URLs alike.
                            if (isAudioItemValid)
                            {
                                if (issame)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
               else
                {
                   // Without a connected player only the file checks run, so playback marks stay
                   // as they are.
                   String url;
                   CacheItem item;
                   boolean iscached;

                   int count = activity.playlist.size();
                   for (int i = 0; i < count; i++)
                   {
                       if (isCancelled()) break;

                       AudioItem itemi = activity.playlist.getItem(i);
                       if (itemi != null)
                       {
                           url = itemi.uri;
                           if (activity.audioCacheService.isTracked(url))
                           {
                               item = activity.audioCacheService.getItem(url);
                               if (item.cached)
                               {
                                   iscached = keepCache && activity.cacheFileExists(item.filename);
                                   if (!iscached)
                                   {
                                       activity.audioCacheService.setCached(url, false);
                                       changed = true;
                                   }
                               }
                               else if (item.state == CacheItem.CacheState.DOWNLOADED)
                               {
                                   iscached = keepCache && activity.cacheFileExists(item.filename);
                                   if (iscached)
                                   {
                                       activity.audioCacheService.setCached(url, true);
                                   }
                                   else
                                   {
                                       activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                   }
                                   changed = true;
                               }
                           }
                       }
                   }
               }
            }

            // The Boolean result is unboxed by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // onPostExecute runs on the main thread; it redraws the list only when something
            // changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // A null or empty file name, or a missing cache service, counts as no file; otherwise the
        // path comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service instance through serviceReference; serviceBound is
            // set before syncPlaybackState so later binds are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The sync runs before the playlist hand-off below, so the controls reflect the
            // service as it was found.
            syncPlaybackState();
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one without starting
                // playback. startIndex is 0 and autostart is off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already holds this playlist, its instance replaces the
                    // local one so both share the current index and state; a different playlist in
                    // the service is left alone.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play index wins over the pending play of track 0, and both are
                // cleared after use so later reconnections do not play again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes rather than the service's, matching what the
            // buttons toggle from.
            Playlist.ShuffleMode playMode = getSavedShuffleMode();
            updateShuffleIndicator(playMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference and
            // serviceBindRequested stays set, so onStart does not bind again until onStop has run.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is used at once here, so the binder must carry a live reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache is selected before this screen's cache file is loaded, then a sync
            // reconciles the loaded records with the files on disk.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio272105_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // pendingCache is dropped together with the bound flag.
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    /**
     * Runs a fresh CacheSyncTask, once the cache service is connected and whenever a playlist arrives.
     */
    private void startCacheSync()
    {
        // Cancelling with interruption makes the old loop stop at its next isCancelled check, and
        // its onPostExecute does not run.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute, since doInBackground reads it straight away.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void syncPlaybackState()
    {
        // The seek bar is looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live values are shown only when the service holds this screen's playlist; otherwise
            // every control is reset below.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // With no cached title view the service's title is always shown; with one, the
                    // service's title replaces only a missing or no_track status. Example: after
                    // playTrack clears titleView, the new track's title replaces the old one.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    else
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means the duration is unknown, shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressRunnable updates the bar one second from now and then
                    // reschedules itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each sync; fromUser separates drags from setProgress
                // calls made by broadcasts and polling.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag seeks the service only while this playlist is current, but the
                        // time label follows the thumb in either case.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Nothing of this playlist is playing, so the bar is disabled and the title shows
                // no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * True whenever the service holds a playlist that isSameAs reports as this one, whatever
     * the playback state. Paused and stopped count as well. It is false while the service is not
     * connected or this activity has no playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean issame = false;
        if (audioService != null && playlist != null)
        {
            issame = playlist.isSameAs(audioService.getPlaylist());
        }

        return issame;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        titleView = (titleView == null)? (TextView)findViewById(R.id.track_title) : titleView;
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text)
    {
        // The label is looked up once and cached; setCurrentTimeText below does the same for the
        // current time.
        totalTimeView = (totalTimeView == null)? (TextView) findViewById(R.id.time_total) : totalTimeView;
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        currentTimeView = (currentTimeView == null)? (TextView)findViewById(R.id.time_current) : currentTimeView;
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // playing counts only when the service holds this playlist, so another screen's playback
        // leaves Play showing here; exactly one of the two buttons is visible.
        playing &= isCurrentPlaylistPlaying();

        playButton = (playButton == null)? ((ImageButton)findViewById(R.id.play)) : playButton;
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        pauseButton = (pauseButton == null)? ((ImageButton)findViewById(R.id.pause)) : pauseButton;
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the service position once per tick.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // setProgress clamps the -1 position to the bar's minimum, so the bar
                        // rests at the start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The chain of one-second updates continues only while the service is playing,
                    // so a pause or stop ends it.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the label between visible and invisible, so the time blinks
                // while paused.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking()
    {
        // Started by the Paused broadcast and by the paused checks after connecting or loading.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Needs the current time label to exist; the label is made visible again so it does not
        // stay hidden after a blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarTheme(int toolbarPrimaryColor)
    {
        // -1 means no color was given, so the active color comes from the toolbar theme's text
        // color; with no toolbar theme the current active color stays.
        if (toolbarPrimaryColor == -1)
        {
            int styleResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                toolbarPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleTextColor(this, styleResId));
                activeColor = toolbarPrimaryColor;
            }
        }
        else
        {
            activeColor = toolbarPrimaryColor;
        }

        // The inactive color starts equal to the active one and is replaced by
        // ThemeUtils.getIconColor when a toolbar theme exists.
        inactiveColor = activeColor;
        int styleResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getStyleTextColor(this, styleResId), activeColor);
        }

        // Play, pause, previous, next and the time and title labels take the active color; the
        // shuffle and repeat indicators start inactive, and updateShuffleIndicator and
        // updateRepeatIndicator later retint them by mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int textColor)
    {
        // -1 means no swatch color; the controls background then keeps its color and only the text
        // color is applied.
        if (controlsColor != -1)
        {
            toolbarColor = controlsColor;

            LinearLayout view = ((LinearLayout) findViewById(R.id.music_controls));
            if (view != null)
            {
                view.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color becomes the active control color.
        applyToolbarTheme(textColor);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, so a row selected with previous or next is what plays.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Defaults to row 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop only send the action; the buttons change when the state broadcast
                // arrives.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When this playlist is playing, the service moves to the previous track;
                // otherwise only the local selection moves and the list is redrawn, without
                // playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // The next branch below mirrors this, using advance with AdvanceReason.MANUAL
                    // instead of previous.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio272105.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio272105.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, so it flips what the indicator shows even
                // after the playlist object was replaced.
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each press moves the repeat mode one step in the cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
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
            }
        }
    }

    private void savePlaylist()
    {
        // The file name "Audio272105_playlist.json" is shared by save, load, expand and
        // createLoadIntent. All four must keep the same name or they will miss each other's file.
        String action = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio272105_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272105_playlist.json");
        // The playlist object reaches the manager through setLastPlaylist rather than through the
        // intent extras.
        Audio272105_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        String action = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio272105_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272105_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        String action = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.action.EXPAND";
        // The intent uses the application context, so the service start does not depend on this
        // activity.
        Intent intent = new Intent(action, null, getApplicationContext(), Audio272105_PlaylistManager.class);
        // The base playlist carries only the folder, modes and owner; the manager fills in the
        // tracks from the resource ids sent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String folder = "Audio272105/playlist_755236_647135_272105";
        builder.folder = folder;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio272105_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272105_track_files);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272105_track_titles);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272105_track_descriptions);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272105_track_types);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio272105_playlist.json");
        // The manager saves the expanded playlist itself, so the PLAYLIST_EXPANDED handling does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    private void refreshAdapter()
    {
        // recyclerView is set in onCreate, so this returns only if a broadcast arrives before
        // that.
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as its listeners; later calls only
        // give the existing adapter the new playlist.
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272105);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playListAdapter = (PlaylistAdapter) adapter;
            if (playListAdapter != null)
            {
                playListAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, or row 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean issame = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so this reads isActive() or (isPaused() and not the
                // same playlist); a service paused on this very playlist is not restarted.
                if (audioService.isActive() || audioService.isPaused() && !issame)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean issame = playlist.isSameAs(servicePlaylist);
                if (audioService.isActive() || audioService.isPaused() && !issame)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
        // The new playlist's rows need their cache state reconciled, so a fresh sync starts.
        startCacheSync();
    }

    private void startRefreshProgress()
    {
        // With the menu present the refresh item shows the spinner view; otherwise the request
        // waits in startProgressPending.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Clearing the pending flag also cancels a spinner request still waiting for the menu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when sharing is off the item
        // is removed.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument onCreateOptionsMenu receives the inflater and menu with
        // false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Defaults to the off entry, which also covers any mode the switch does not list.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Items left unhandled fall through to the base class.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio272105.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then re-expands the playlist from its resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String nowPlaying = "";
                    String title;

                    // Share text prefers the service's current track: its title wrapped in
                    // listening_to, plus its URL when the item is shareable.
                    if (audioService != null && audioService.hasTrack())
                    {
                        title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Without a service track, the local current item's text comes from
                        // getNowPlayingText.
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                    // With no text at all, the share names this screen's title instead.
                    if (nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // handled stays false for both shuffle items, so the base class's
            // onOptionsItemSelected also runs after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id; onPrepareDialog fills them each time they are
        // shown, and removeDialog discards one so the next show creates it again.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                 {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
                    // can reach its fields and scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    // Cancelling the progress dialog stops the fetch and discards the dialog, so
                    // the next request starts a new fetch.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    dialog = progressDialog;
                 }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section is shown with its heading and rule only when its text
        // is non-empty, and hidden otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            // Fields are filled only while showingTrackInfo is set, which showTrackInfo does just
            // before showing the dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null)
                {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0)
                    {
                        trackTitleView.setText(title);
                    }
                    else
                    {
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView;
                View lineView;
                TextView bodyView;
                // The artist, album, year, stream-status and description sections below repeat the
                // same show-or-hide pattern with their own view ids.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setText(artist);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setText(album);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setText(year);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setText(shoutcast);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setText(description);
                        bodyView.setVisibility(View.VISIBLE);
                        // The restore scroll is posted so it runs after the dialog has laid out
                        // the description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null)
                    {
                        bodyView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Showing the progress dialog starts the fetch for pendingTrackItem; the branches
            // choose stream metadata, an asset file or an HTTP source.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Streams use StreamMetadataTask unless isNewHtml reports the URI as the last bad
                // one, in which case the dialog opens with an empty status.
                if (trackItem.source.isStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(new TrackInfoDownloadListener(this, trackItem));
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    }
                    else
                    {
                        // StreamStatus.empty() makes showTrackInfo use only the item's own title,
                        // with no stream-status section.
                        showTrackInfo(trackItem, StreamStatus.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback(this, trackItem);
                    // Assets are opened as file descriptors and read by AssetInfoTask; other
                    // tracks go to HttpInfoTask by URI.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        currentTask = infoTask;

                        try
                        {
                            String path = trackItem.uri;
                            // The playlist folder is prefixed to the asset path; for example
                            // folder "F" and URI "a.mp3" open "F/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                path = assetFolder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            infoTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // ShowTrackInfoTask is posted to the main thread.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        HttpInfoTask infoTask = new HttpInfoTask(listener);
                        currentTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // Without a pending item, an error task is posted and the info flag is cleared.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                    showingTrackInfo = false;
                }
            }
        }
    }

    void showTrackInfo(final AudioItem trackItem, final StreamStatus result)
    {
        // The fetch state is cleared at once, while the dialog work is posted to the main thread
        // through handler.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // The posted work closes the progress dialog, fills the fields and then shows the info
            // dialog.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The status is compared by reference with the object StreamStatus.empty()
                    // returns, so only that object counts as having no stream data.
                    if (result != null && result != StreamStatus.empty())
                    {
                        String lineFeed = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        // With a song title, the dialog title becomes the track title, two line
                        // breaks and the song title; otherwise just the track title.
                        if (title.length() > 0)
                        {
                            title = trackItem.title + lineFeed + lineFeed + result.getSongTitle();
                        }
                        else
                        {
                           title = trackItem.title;
                        }
                        trackInfoTitle = title;
                        // The stream-status section lists online state, current and unique
                        // listeners, peak and maximum listeners and bitrate, one per line.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineFeed
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineFeed
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineFeed
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineFeed
                                + getString(R.string.metadata_bitrate, result.bitrate)
                                ;
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so those sections are hidden for every
                    // track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean isNewHtml(String html)
    {
        // A null URI is never new, and neither is one equal to lastBadHtml.
        boolean newHtml = html != null && !html.equals(lastBadHtml);

        return newHtml;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 goes to the base class; any other id is read as the row position set in
        // onCreateContextMenu.
        final int noMatchFound = -1;
        final int position = item.getItemId();
        if (position == noMatchFound)
        {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action; groups this switch does not list go to the base class.
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Share builds text for the chosen row with getNowPlayingText and opens a plain-text
            // send chooser.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String nowPlaying = getNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(Audio272105.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio272105.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // With settings write access the storage step runs directly; without it the
                    // write-settings screen is offered first and its result resumes this same
                    // request.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // The row's item becomes the pending track, and showing the progress dialog starts
                // the fetch in onPrepareDialog.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.source.isStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CACHING_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    // Caching applies only to remote tracks that are not live streams.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isStream())
                    {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier one for the same intent, since PendingIntent matching ignores
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = trackItem.title;
                        // The play intent names the row, this playlist's id and the manager's
                        // action prefix, so playback can start once the download ends.
                        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272105_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", audioTitle);
                        }
                        // The load intent lets the playback side reload this screen's saved
                        // playlist file; it is wrapped in its own PendingIntent with another fresh
                        // request code.
                        Intent loadIntent = Audio272105_PlaylistManager.createLoadIntent(this, "Audio272105_playlist.json");
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // getService returns null on failure, and that case shows the
                        // unable-to-start toast.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the URI, auto-play and the play
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // The direct intent uses the application context, so the download
                                // service does not depend on this activity.
                                Intent downloadIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Audio272105.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case UNCACHING_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isStream())
                    {
                        // The download starts without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        String url = trackItem.uri;
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", url);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case PLAY_NOW_CONTEXT_MENU_GROUP:
            case PLAY_CONTEXT_MENU_GROUP:
                // Both play groups act like a row tap.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable, and they reset startIndex and auto-start before sending the
                    // action.
                    boolean issame = playlist.isSameAs(audioService.getPlaylist());
                    if (issame && playlist.isPlayable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean issame = playlist.isSameAs(audioService.getPlaylist());
                    if (issame && playlist.isPlayable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case REVERT_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    // Revert resets the saved progress of the row to 0 and, when that row belongs
                    // to the playing playlist, also seeks the service to the start.
                    boolean reverted = false;
                    boolean issame = playlist.isSameAs(audioService.getPlaylist());
                    if (issame && playlist.isPlayable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reverted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // When the service plays something else, only the stored progress is
                        // reset, which needs the cache service.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reverted = true;
                    }

                    if (reverted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_FROM_CACHE_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(trackItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // With no playlist in the service, the loaded one is handed over directly.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist matches the current one, no index search is needed
                // and only the playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the current track;
                    // otherwise the loaded playlist is searched by item, then by URI. Example: an
                    // item moved from row 2 to row 5 by expansion is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows of the new playlist show whether the
                // track plays.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service switches to the loaded playlist with startIndex 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            // PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist; NOT_LOADED
            // triggers an expansion, and ERROR may end the spinner.
            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it records whether the service
                // had no playlist or the old one.
                final boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio272105_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshAdapter so auto-play there sees the new
                    // playlist in the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saving right after a load writes the stored modes applied above into the
                    // file.
                    savePlaylist();

                    // When the service held this screen's old playlist or none, it is switched to
                    // the loaded one.
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be loaded is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, minus the save, and the refresh spinner is stopped
                // afterwards.
                final boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio272105_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to update
            }
            else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio272105.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name comes in the STATUS extra; only ERROR_EXPANDING changes the
                // screen, by ending the spinner.
                String statusName = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            // getPreferences uses a file private to this activity class, separate from
            // getAppPreferences, which holds the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's playback state name and current index are saved beside
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio272105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
}
