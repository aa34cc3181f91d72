/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService, and tracks their download state through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays in onCreate or loaded and expanded by the
 * Audio282080_PlaylistManager service. That service passes the result back through its static
 * current-playlist slot and announces it with local broadcasts. onStart binds both services and
 * registers the local receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters, so service updates reach the UI only between those two calls. Shuffle and repeat
 * modes are kept in shared preferences and applied to both this screen's playlist and the
 * service's. A ringtone request survives permission dialogs through pendingRequestCode and
 * pendingTrackIndex.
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
 * The activity is its own click listener for the music control buttons and receives row clicks and
 * context-menu requests from PlaylistAdapter. Most playback work is done by sending intents to the
 * bound AudioService and reacting to its broadcasts, not by calling it synchronously.
 */
public class Audio282080 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Member vars
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found. Several
     * checks compare it with the no_track string to decide whether a title may be overwritten or
     * blanked. It is saved in and restored from the instance state.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Holds the ringtone action waiting on a permission: 1 means ringtone, 2 notification sound, 3
     * alarm sound, and -1 means none. It is kept across the confirm dialog, the system
     * write-settings screen and the runtime permission request, so the result callbacks know which
     * RingtoneManager type to apply.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the chosen track; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resolved from ActivityStyleUtils in onCreate while it is still -1. It selects the screen
     * title used as fallback share text when no track text can be built.
     */
    int screenIndex = -1;
    /**
     * Local (in-process) broadcast manager. Receivers are registered on it in onStart and removed
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast reused by showToast: each new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control icons and texts until applyThemeColors replaces it from the
     * toolbar theme or swatch.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. It is derived from the
     * toolbar text color and tintColor in applyThemeColors.
     */
    private int activeTintColor = 0xdfffffff;
    /**
     * Created in onCreate without a null check, and several methods dereference it directly, so
     * the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next place that has both a playlist and a bound service,
     * refreshPlaylistAdapter or the service connection, starts track 0 and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra on a fresh start only. It is reset
     * to -1 once it has been handed to playTrackAt, so a rotation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu has been created, or when the refresh item was removed.
     * startRefreshAnimation then falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was requested before the menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and it is kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog (id 2) should show. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * These track-info texts are filled before showDialog(2) and read by onPrepareDialog. An empty
     * or null value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable, so after recreation onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup (stream, asset or HTTP). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Created as a field initializer while the activity is constructed on the main thread, so
     * runnables posted to it run on the UI thread. The info callbacks use it to touch dialogs from
     * background completion.
     */
    private final Handler handler = new Handler();
    /**
     * The URL compared by isNewBadHtml before a stream metadata lookup starts. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. It decides between the manager path and the direct build, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True once playbackConnection has delivered the service.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding twice, and lets onStop unbind even before the connection callback has arrived.
     */
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects. onStop unbinds the cache service only when this is true.
     */
    private boolean cacheBound;
    /**
     * Null until the playback connection delivers the service, and set back to null in onDestroy.
     * Every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. CacheSyncTask does nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * These four flags gate both the context-menu entries built in onCreateContextMenu and the
     * matching branches in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar as an always-shown action; otherwise it
     * is removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio282080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Produces "audio_event". Only the first letter changes case, so the result does not depend on
     * the locale.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, optional details in parentheses, then the URI if
     * the item is shareable. The result is wrapped in the listening_to format string. Without a
     * title the URI alone is used, and a null item yields the format string with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String extra = "";
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A null value and an empty string are both treated as absent.
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;

                // The details are joined in the order album, artist, year, skipping any that are
                // absent. For example, title "Song" with album "A", no artist and year "2001"
                // becomes "Song (A, 2001)", and title "Song" with only artist "B" becomes "Song
                // (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    extra = " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                }
                nowPlaying += extra;
                String url = audioItem.uri;
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += url;
                }

            } else {
                // In the untitled case the URI is the whole text, and it is not appended a second
                // time even when the item is shareable.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }

        // The assembled text fills the listening_to placeholder. Share callers check the length of
        // this formatted string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Second step of the ringtone chain, after write-settings access has been confirmed. It
     * records the pending action and asks for storage permission, showing a rationale dialog when
     * the system says so. The answer arrives in onRequestPermissionsResult under the same request
     * code. If the permission is already held, it maps the code to a RingtoneManager type and
     * calls setRingtone at once.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {

        // Stored before any dialog, because the dialog's positive button and the permission result
        // callback read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Rationale path: OK requests the permission under pendingRequestCode, while
                // Cancel, other buttons and dismissal clear the pending action, so a later result
                // cannot apply a stale request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show storage permission request
                                        ActivityCompat.requestPermissions(Audio282080.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly. The request code is also the selector
                // used later in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            // Permission has already been granted
            switch (requestCode) {
                // The request code doubles as the ringtone kind: 1 is ringtone, 2 notification
                // sound, 3 alarm sound. Other codes do nothing here.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the synchronous path, so a later onActivityResult or permission result
            // does not repeat this action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. maxAge
     * is in milliseconds: onCreate passes 1000 * 60 * 60 * 24 = 86,400,000 (one day), or 0 when a
     * track-info dialog is involved.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.action.LOAD",
                null,
                this,
                Audio282080_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and the load
        // intent built for download autoplay, or a save and a later load would use different
        // files.
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio282080_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a stream-info lookup. It clears the pending lookup state, then posts to the UI
     * thread to dismiss the progress dialog, fill the track-info fields and show dialog 2. The
     * parameter pendingItem shadows the field of the same name: the field is cleared first, and
     * the posted runnable reads the final parameter.
     */
    void showTrackInfo(final AudioItem pendingItem, final StreamStatus si) {
        // Cleared before posting, so a cancel of the progress dialog arriving in between finds no
        // task and does not remove the dialog a second time.
        pendingTask = null;
        this.pendingItem = null;
        // handler is a final field initialized at construction, so this check always passes.
        // Posting moves the dialog work onto the main thread whatever thread calls this method.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stream details are shown only when a status was obtained and it is not the
                    // empty placeholder that onPrepareDialog passes when it skips the lookup.
                    if (si != null && si != StreamStatus.empty()) {
                        String br = System.getProperty("line.separator");
                        // The current song is appended after a blank line, using the platform line
                        // separator. For example, item "Radio" playing "X" gives "Radio", an empty
                        // line, then "X".
                        trackInfoTitle = si.getSongTitle().length() > 0
                                ? pendingItem.title + br + br + si.getSongTitle()
                                : pendingItem.title;
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate, each built
                        // from a format string resource.
                        shoutcast = getString(si.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + br +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams get no artist, album or year here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(pendingItem.uri);
                }
            });
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument. The
     * cancel listener covers Back and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playback is reported
     * as running and the service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // A track of some other playlist playing in the service still shows the play button here.
        boolean show = isPlaying && isPlayingPlaylist();

        // The buttons are looked up lazily and cached, because callers may run before or after
        // onCreate has stored them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URL counts as new. onPrepareDialog uses it to choose between fetching stream
     * metadata and showing the dialog without it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the stored name is null or empty. Otherwise the
     * cache service maps the stored name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected. If the service playlist neither matches nor isSameAs the new list,
     * it returns and leaves the service alone. Otherwise it finds the service's current item in
     * the new list, first with indexOf and then by URI, and selects it. It then copies the
     * playback state across and installs the list with startIndex reset to 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist yet, the new one is installed directly with no
            // selection or state carried over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called immediately before the matches and isSameAs comparisons below.
                Playlist.prepare();
                // Both callers have already assigned the new list to the field before calling, so
                // this compares the service list with the new list as well.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Currently selected item might differ, so get synchronized
                    int selIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service list selects index 3 but its current item sits
                    // at 5 in the new list, the lookup below yields 5. If the item is in neither
                    // list, the result stays -1 and no selection is made.
                    if (selIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(selIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // indexOf comes first; indexOfUri is the fallback when indexOf finds
                            // nothing, and uses only the URI.
                            selIndex = newPlaylist.indexOf(serviceItem);
                            if (selIndex == -1) {
                                selIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(selIndex)) {
                        newPlaylist.setCurrentIndex(selIndex);
                    }
                }
                // Copying the state lets isPlayingPlaylist-based UI and row drawing show the
                // service's real state for the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Each time this file hands a playlist to the service it also resets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. LOADED and EXPANDED replace the screen's
     * playlist with the manager's current one and resynchronize the service and UI. NOT_LOADED
     * falls back to expanding from resources, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches none of the branches, since each comparison calls equals on
            // the constant string.
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it reflects whether the
                // service was on the old list. It is also true when the service has no playlist at
                // all.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                // The manager passes its result through a static slot rather than through the
                // intent. When that slot is null the broadcast is ignored.
                Playlist p = Audio282080_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Written straight back through the manager, so the saved file carries the
                    // modes just applied.
                    savePlaylist();
                    // If the service was on this screen's list, the new list replaces it there
                    // too, so service and screen keep using one list.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // If the service is paused on this list, the current-time text starts
                    // blinking, as in the connection callback.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same replacement as in the LOADED branch, without saving: expandPlaylist
                // already sent the EXPAND request with SAVE_AFTER_EXPANDING set.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist p = Audio282080_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus, so the STATUS extra must carry an exact constant name.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Caches the view on first success, and later calls reuse it. Nothing is done when the layout
     * has no R.id.time_total.
     */
    private void setTotalTimeText(String time) {
        TextView view = (totalTimeView != null) ? totalTimeView
                : (TextView) findViewById(R.id.time_total);
        if (view != null) {
            totalTimeView = view;
            view.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        TextView view = (currentTimeView != null) ? currentTimeView
                : (TextView) findViewById(R.id.time_current);
        if (view != null) {
            currentTimeView = view;
            view.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast is created once with empty
     * text, then its text is replaced and shown.
     */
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
     * Before API 23 (M), writing system settings needs no runtime grant, so this is always true
     * there. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * First step of the ringtone chain when the app may not write system settings. OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * re-checks the permission and continues with checkStoragePermissionAndSet using the stored
     * pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the settings page for this app directly.
                                // It must name the app's own package to be useful.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.elninoluigi.lagu.sholawat.terbaru.online"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Colors the music controls. A value of -1 means no swatch, so the toolbar theme's text color
     * is used; any other value is taken as the tint. Buttons, title and times get tintColor, while
     * the shuffle and repeat indicators get activeTintColor. The indicators are recolored by mode
     * in updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        // onCreate always passes -1. onToolbarSwatchReady passes the swatch text color, which may
        // also be -1.
        if (toolbarSwatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleTextColor(this, toolbarThemeRes));
            }
        } else {
            tintColor = toolbarSwatchColor;
        }
        // Defaults to the tint itself when the theme attribute cannot be resolved.
        activeTintColor = tintColor;
        // Looked up again because the first lookup only ran in the -1 branch.
        int toolbarThemeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            activeTintColor = ThemeUtils.getIconColor(ThemeUtils.getStyleTextColor(this, toolbarThemeRes), tintColor);
        }

        // Each view is optional: a missing id is skipped, so a layout without some controls still
        // works.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Off state color. Any later updateShuffleIndicator or updateRepeatIndicator call recolors
        // these indicators for the active mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Last step of the ringtone chain. It checks in turn that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and a ringtone is not
     * being set on a device without telephony. Each failure shows a long toast. On success
     * SetRingtoneService does the work, with the item, the playlist's asset folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int audioIndex, int type) {
        String sdCardStatus = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. Read-only or removed storage ends with the
        // no_external_storage message.
        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {

            // item is null both when there is no playlist and when the index is out of range. The
            // checks below tell these two cases apart for the message.
            AudioItem item = (playlist != null) ? (playlist.isValidIndex(audioIndex)) ? playlist.getItem(audioIndex) : null : null;

            if (playlist != null) {
                if (item != null) {

                    // getRingtoneTypeName is called for the message, so the type must be one of
                    // the three RingtoneManager constants or it throws.
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // The folder travels with the item, so the service can locate asset-backed
                        // tracks under the playlist's asset folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one track of this screen's playlist. It selects the index, installs the playlist in
     * the service with autostart off, and sends a play intent carrying TRACK_INDEX through
     * startService, so playback continues independently of the binding. Nothing beyond the
     * selection happens while the service is unbound or the adapter has no item at that index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The selection is made before the adapter lookup, so the playlist moves even when
            // playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, and a null adapter blocks
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autostart is turned off because the intent below names the track explicitly.
            audioService.setAutoStart(false);
            // Play the clicked track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the view up again, in case the layout changed since it
            // was cached.
            trackTitleView = null;    // Force re-fetch of track title view
            // If the binding has not completed, binding with the same intent lets
            // playbackConnection refresh the UI once the service is delivered. Otherwise the UI is
            // refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // Reached only by a programming error, since every caller passes one of the three
                // constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Decides both whether the ringtone menu entry is offered and whether setRingtone accepts
        // TYPE_RINGTONE.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refresh playback UI
     */
    private void refreshPlaybackUi() {

        // Update seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Two states. When the service is on this playlist, the seek bar is enabled and filled
        // from the service, the seek listener is attached and the play or pause button matches.
        // Otherwise everything resets to 0:00, the no_track title and a disabled bar, blinking
        // stops and rows are redrawn. The seek bar is looked up again on every call, because
        // onStop clears the cached reference.
        if (null != seekBar) {
            if (audioService != null && isPlayingPlaylist()) {
                // Seek bar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's track title only when none is shown
                    // yet or it shows no_track. This keeps stream text set by
                    // NOW_PLAYING_TEXT_CHANGED from being overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    // Update current time view
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    // The service reports -1 when the position is unknown; the bar then sits at 0
                    // and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    // Like the position, a duration of -1 shows as 0:00. The bar's maximum was
                    // already set from the same call above.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop only while audio is actually
                        // playing. progressUpdater keeps re-posting itself from there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Set seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the progress
                        // loop and broadcasts report fromUser false and are ignored. The time text
                        // follows the drag even when another playlist holds the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons reflect the service's own playing flag, and updatePlayPauseButtons
                // also requires this playlist.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Also reached when the service is not yet bound, as in the refreshPlaybackUi call
                // at the end of onStart.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stop blinking the current time
                stopBlink();
                // Update playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A self-rescheduling tick. Each run copies the service position into the seek bar and time
     * text, and posts itself again 1000 ms later while the service reports playing. The loop ends
     * when playback pauses or stops, when audioService is null, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The null checks let a tick that is already posted die quietly after onDestroy or
            // onStop.
            if (audioService != null) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Update current time text
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // Here the position is -1 and the text is forced to 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting only while playing means one pause ends this chain.
                    // refreshPlaybackUi starts a new one after the Playing broadcast.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Puts the playlist into the manager's static slot before starting the SAVE action. The
     * manager takes the list from that slot, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.action.SAVE", null, this, Audio282080_PlaylistManager.class);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio282080_playlist.json");
        // This must come before startService, or the manager could save whatever list was in the
        // slot before.
        Audio282080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the full playlist from the track resource arrays. A
     * placeholder carrying the folder, source, saved modes and owner class is put into the
     * manager's slot first. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and
     * the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio282080_PlaylistManager.class);
        // The placeholder has no tracks yet; the manager expands it from the four resource arrays
        // passed below.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audio282080/playlist_755236_647135_282080";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio282080_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are indexed in parallel: entry i in files, titles, descriptions and
        // types describes the same track.
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282080_track_files);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282080_track_titles);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282080_track_descriptions);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282080_track_types);
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.FILENAME", "Audio282080_playlist.json");
        intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not created yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It creates the adapter once, or swaps the playlist into the
     * existing one, then restores the list position saved by savePlaybackState and starts a cache
     * sync. Finally it handles a pending auto-play. autoPlayTrack wins over autoPlayPending, and
     * it starts only when the service is preparing or is paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // The activity itself is passed to the adapter three times, since it is the context and
        // implements both adapter listener interfaces.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio282080));
        else {

            // Swapping the list into the existing adapter keeps the RecyclerView's adapter
            // instance.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getPrefs, which holds the
        // shuffle and repeat modes. "listIndex" is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
        // Runs on every refresh. Before the cache service is bound the task finds
        // audioCacheService null and does nothing; cacheConnection starts another sync once bound.
        startCacheSync();
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            // Example: autoPlayTrack 2 with the service paused on another playlist calls
            // playTrackAt(2). Either way the index is consumed, so it never fires a second time.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending request this returns before clearing anything. autoPlayPending
                // is only cleared after the check below has run.
                if (!autoPlayPending) return;
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. Enum.valueOf throws if the stored text is not a
     * RepeatMode name. The fallback chain (playlist, then service, then OFF) runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        // Reached only through the null-preferences case, since valueOf never returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same scheme as the repeat mode, under the "PLAYLIST_MODE" key with a default of
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and, separately, to the service's playlist.
     * It updates the indicator, stores the mode with a synchronous commit, and shows the message
     * if one is given. The options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the playlist at once; switching to SEQUENTIAL only
                // changes the stored mode here.
                playlist.shuffle();
            }
        }
        // The service's list is handled on its own because it can be a different object from this
        // screen's list.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled a second time only when it does not match this screen's
            // list, or when this screen has none. This keeps a list the two share from being
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getSavedShuffleMode sees the new value right after this
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, updates the indicator,
     * persists it under "REPEAT_MODE" and shows the optional message. Either side may be missing;
     * the preference is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service keeps its own repeat mode, set through its API rather than through a
            // playlist field.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeTintColor, the off look. SHUFFLE keeps the
     * current icon and uses tintColor. Any other mode falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeTintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in tintColor. Other modes fall back to the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeTintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The color filter set here is replaced by the tintColor filter applied after
                    // the switch.
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The central test of whether the service is on this screen's list. Service broadcasts, prev
     * and next, the seek bar and the pause button act on the service only when it is true.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * These view references are looked up lazily by their setters. onStop clears trackTitleView
     * and seekBar so they are fetched again after restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * May be replaced by the service's own instance in onServiceConnected, so both sides then
     * share one object and its index and state.
     */
    private Playlist playlist;

    /**
     * Connects to AudioService. On connect it stores the service, refreshes the UI, and starts
     * blinking if paused on this list. It then gives this screen's list to a service that has
     * none, or adopts the service's instance when both describe the same list. Any pending
     * auto-play is started, and the mode indicators are redrawn from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service, and get() yields the instance. The
            // binder must be a ServiceBinder or the cast throws.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Update UI
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service list is treated like no list, and this screen's list is
                // installed without autostart.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent list, this screen switches to
                    // the service's object, so selection and state changes made by the service
                    // show up here without copying.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Auto-play is consumed by whichever runs first with both a playlist and a
                // service: this callback or refreshPlaylistAdapter. Each clears the flags it
                // handles.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn at the end because applyThemeColors may have tinted the indicators with the
            // off color before the modes were known.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback
     * state, for every track of this screen's playlist. It reads and writes the activity's fields
     * directly from the background thread. It returns whether any record changed, so onPostExecute
     * redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio282080 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean didWork = false;

            if (playlist != null && activity.audioCacheService != null) {

                // When auto-caching is off, keep is false and no file counts as found, so every
                // cached record is unmarked and every DOWNLOADED record is reset to NONE.
                boolean keep = CacheSettings.isAutoCacheEnabled();
                boolean autoQueue = CacheSettings.isCacheQueueEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the current playlist, the empty item stands in as the current item,
                    // so the isSameTrack comparisons below still have a non-null argument.
                    AudioItem ci = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so startCacheSync or onStop
                    // can stop it partway.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameTrack(ci);
                            // Untracked URLs are skipped for the file checks. The current-item
                            // status fix below still applies to them.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem info = activity.audioCacheService.getItem(url);
                                // A record marked cached whose file is gone, or which auto-caching
                                // no longer keeps, is unmarked.
                                if (info.cached) {
                                    boolean fileFound = keep && activity.cachedFileExists(info.filename);
                                    if (!fileFound) {
                                        // File has been deleted
                                        // Mark as not cached
                                        activity.audioCacheService.setCached(url, false);
                                        didWork = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = keep && activity.cachedFileExists(info.filename);
                                    if (fileFound) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so a status just written is not seen here.
                                CacheItem.CacheState state = info.state;
                                // With queueing enabled, QUEUED remote non-stream items have their
                                // download started. Local items and streams stay queued.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items should start downloading
                                    if (item.isRemote() && !item.source.isStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // This could have been set by a previous playlist
                                    // Set it to STOPPED unless it's the current playlist and the current item (might still be paused, etc)
                                    if (!isCurrentPlaylist || !current) {
                                        // A PLAYING or STREAMING mark left on a track that is not
                                        // the service's current item of this list becomes STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        didWork = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && current) {
                                // If this is the current playlist, then fix status of the current item
                                if (activity.audioService.isPlaying()) {
                                    // The status is written without checking isTracked.
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didWork = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file and download reconciliation runs; no
                    // play-state marks are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem info = activity.audioCacheService.getItem(url);
                                if (info.cached) {
                                    boolean fileFound = keep && activity.cachedFileExists(info.filename);
                                    if (!fileFound) {
                                        // File has been deleted
                                        // Mark as not cached
                                        activity.audioCacheService.setCached(url, false);
                                        didWork = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = keep && activity.cachedFileExists(info.filename);
                                    if (fileFound) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the task uses raw Object types, and onPostExecute casts
            // it back.
            return new Boolean(didWork);
        }

        /**
         * Runs on the UI thread. AsyncTask calls onCancelled instead of this method for a
         * cancelled task, and the isCancelled check guards as well. The rows are redrawn only when
         * a record changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean didWork = (Boolean) result;
            if (!isCancelled() && didWork && activity.recyclerView != null) {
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

    /**
     * Connects to AudioCacheService. After connecting it selects a cache file, loads this screen's
     * cache file, and starts a sync, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The select and load calls run before startCacheSync, so the sync sees this screen's
            // records.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio282080_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private CacheBinding cacheBinding;

    /**
     * Runs once the cache service is bound and again for each playlist that arrives.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the worker thread, and the loop in doInBackground stops at
        // its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task each time, since an AsyncTask instance can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // execute must be called on the UI thread. All callers here run on it: lifecycle methods,
        // broadcast receivers and service connection callbacks.
        cacheSyncTask.execute();
    }

    /**
     * Shows the refresh_indicator layout as the refresh item's action view. Without a menu item
     * yet, it only remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Clears the action view and the deferred request, so a menu created later does not restart
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives AudioService's local broadcasts. Every broadcast is ignored while the service is on
     * another playlist. Depending on the action it updates buttons, seek bar, time text, blinking,
     * title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check runs on each broadcast, so changing playlists in the service silences
            // this screen until the service returns to its list.
            if (!isPlayingPlaylist()) {
                // Ignore messages from other playlist services
                return;
            }

            if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED".equals(action)) {
                // Update play and pause button image if it's current service
                String state = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.STATE");
                intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name, so the service must send the exact constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a zeroed position, so the controls
                    // react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Ensure the blink is stopped if the service is preparing
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again here.
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through refreshPlaybackUi, which also restarts the progress
                    // loop that stopped on pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Ensure the blink is stopped if the service is playing
                        stopBlink();
                        break;
                    // Paused leaves the position as it is and blinks the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Ensure the blink is started if the service is paused
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the rows so the per-row play indicators follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached; after onStop they
                // are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Update current time text
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows no_track. When the service is stopped, a new text
                // is blanked unless the title already shows no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // When stopped, blank the title unless it already shows "no track"
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Restores the time text's visibility after stopping, so a blink that ended on the hidden
     * phase does not leave the time invisible. Nothing happens until both the timer and the time
     * view exist.
     */
    private void stopBlink() {
        if (null != blinkController && null != currentTimeView) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each tick flips the current-time view between visible and invisible. It is started when
     * playback is paused on this list and stopped by stopBlink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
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
     * Row taps play the tapped track directly.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the playlist position.
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        Playlist playlist = this.playlist;
        // An invalid position or missing playlist yields an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A null item still gets the
                // other entries under a generic header.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check setRingtone makes.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and uses the item id as the track
     * position. The ringtone kinds go through write-settings and storage permissions first. Share
     * builds text for the item, and info opens the progress dialog that starts a lookup. Download,
     * pause, stop, position reset and cache deletion are sent to the cache or playback service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes straight to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // For the ringtone kinds, the chain runs write-settings access (onActivityResult
                // code 50), then storage permission (onRequestPermissionsResult), then
                // setRingtone. Each step forwards the same code and index.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Share text comes from buildNowPlayingText, with the screen title as fallback. A
                // missing playlist or item only shows a toast.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                // Info only stores the item and shows progress dialog 3. onPrepareDialog(3) then
                // starts the matching lookup, and its callback swaps in dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            // Show info
                            // The information is obtained before the dialog is shown
                            infoItem.source.isStream();
                            // Also saved in onSaveInstanceState, so recreation during the lookup
                            // keeps the item.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download and then play. A PendingIntent for AudioService's PLAY action is built
                // with the track index, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist. It is handed to the cache service
                // directly, or through a DOWNLOAD intent when the service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isStream()) {
                            // Now start downloading
                            int id = IdGenerator.next();
                            Playlist p = playlist;
                            String title = downloadItem.title;
                            // PLAYER_TYPE 0 is the same value onClick and onStart send.
                            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_MANAGER_PREFIX", Audio282080_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TITLE", title);
                            }
                            // For when playlist is loaded, if needed
                            Intent expand = Audio282080_PlaylistManager.createLoadIntent(this, "Audio282080_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, an existing PendingIntent for an equal intent and the same
                            // code would be returned with its old extras, since extras do not
                            // count toward equality.
                            PendingIntent expandPendingIntent = PendingIntent.getService(this, IdGenerator.next(), expand, 0);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYLIST_LOAD_INTENT", expandPendingIntent);
                            // The stored request code keeps downloads for different tracks from
                            // sharing one PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action starts the service with the same URI and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only, without autoplay, for remote non-stream items, through the bound
                // service or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isStream()) {
                            // Now start downloading
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is cancelled.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem downloadItem = playlist.getItem(itemId);
                            if (downloadItem != null) {
                                audioCacheService.cancelDownload(downloadItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Both group ids play the track, the same as a row tap.
                case 14:
                case 15:
                {
                    playTrackAt(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause the track if now playing a same item
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        // Pause and stop act only when the service holds this list and the item is
                        // playable, so another screen's playback is not paused.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    // Stop the track if now playing a same item
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                // Clears the saved position. For this list's playable item the service seeks to 0
                // and the cached progress is zeroed. For other items only the cached progress is
                // zeroed. The rows are redrawn so their progress indicators reset.
                case 18: {
                    // Clear the track position if now playing a same item
                    // Otherwise clear the cached position
                    if (audioService != null && playlist != null) {
                        // Tracks whether any progress record was reset, which is the only case
                        // that redraws the rows.
                        boolean clearCached = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            clearCached = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            clearCached = true;
                        }
                        if (clearCached) {
                            // Force the progress indicator in each row to reset
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes a cached file through the bound service, or with a DELETE intent when it
                // is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(itemId);
                        if (cachedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(cachedItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.FROM_URI", cachedItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Unknown group ids go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group whose case ends in break lands here, so the event is reported as
            // handled even when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, list and state, then chooses how to get a playlist. If the manager is
     * not busy, an expandable playlist is loaded through it and a plain one is built from
     * resources at once. If it is busy, its broadcast will deliver the result after onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below expect the layout to be in place once super.onCreate returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio282080_activity_title);

        // The music controls come from a ViewStub replaced by the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking one from the stub. onToolbarSwatchReady looks the controls up by
            // R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick. Missing buttons are skipped, so a layout without some
        // controls still works.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // The list has no null check; this layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once, so a value set before onCreate is kept.
        if (screenIndex == -1) {
            screenIndex = ActivityStyleUtils.getScreenIndex(this);
        }

        // Check state
        boolean showInfo = false;

        // Restores the dialog, title and menu state written by onSaveInstanceState. The keys must
        // match exactly.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // showInfo is true when the info dialog was showing or an info lookup was in progress.
            // Either makes the playlist load below use a max age of 0.
            showInfo = pendingItem != null || showInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved title back right away avoids a flash of no_track before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These restore the spinner request, the presence of the refresh item and the
            // expandable flag for the options menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extract intent params
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack, so recreation after rotation does not replay
            // the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // See if we can get a current playlist thru the playlist manager service
        autoPlayPending = false;
        // A manager that is still loading or expanding from an earlier instance will answer by
        // broadcast, so no new request is sent.
        if (!Audio282080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282080_track_types,
                    R.array.Audio282080_track_files);
            // An expandable playlist keeps the refresh item and is loaded through the manager. The
            // load result or a NOT_LOADED fallback arrives at PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Load the expandable playlist
                needRefreshAction = true;
                // The age limit is 0 when the info dialog is involved, and otherwise 1000 * 60 *
                // 60 * 24 = 86,400,000 ms, one day.
                startPlaylistLoad(showInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Create a simple playlist from the defined references
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The folder must be the same as in expandPlaylist, since asset paths are resolved
                // under it, for example in onPrepareDialog(3).
                expander.folder = "Audio282080/playlist_755236_647135_282080";
                expander = expander.withResources(this,
                        R.array.Audio282080_track_files,
                        R.array.Audio282080_track_titles,
                        R.array.Audio282080_track_descriptions,
                        R.array.Audio282080_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                // The direct build shows the list immediately; no manager broadcast is involved.
                refreshPlaylistAdapter();
            }
        } else {
            // When recreated during a load, the restored values are kept. Only a fresh start
            // recomputes whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282080_track_types,
                        R.array.Audio282080_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio282080_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first coloring comes from the toolbar theme. onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * The layout is audio_main; onCreate's lookups depend on its ids.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service when it is on this list, and otherwise move the selection locally and
     * redraw the rows. Shuffle toggles between two modes, and repeat cycles through OFF, ONE_TRACK
     * and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Play starts nothing while the service is unbound; the click is then ignored.
            case R.id.play: {
                if (audioService != null) {
                    // Play always installs this screen's list in the service first, taking it over
                    // from whatever other list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current selection is played, or index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            case R.id.prev: {
                // When the service is on this list, it moves the track. Otherwise only the
                // selection in this screen's list moves, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // A local move redraws every row so the highlight follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The toggle is based on the stored mode rather than the indicator, so it stays right
            // across restarts.
            case R.id.indicator_shuffle: {

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            case R.id.indicator_repeat: {

                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }

        }

    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info dialog built around trackInfoView,
     * with OK and cancel clearing showingTrackInfo. Id 3 is an indeterminate progress dialog whose
     * cancel stops the lookup. onCreateDialog runs once per id until removeDialog, while
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is kept in trackInfoView, so onPrepareDialog fills the same instance each
            // time it is shown.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // This dialog is removed, not dismissed, whenever a lookup ends, so each lookup builds
            // it anew.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A cancel before any task is set does nothing, and the dialog stays
                        // managed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // The removal forgets the dialog, so the next info request creates a
                            // fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    // Handles UI dialog prep and is called immediately before showing
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track-info dialog from the trackInfo fields (id 2), or starts the info lookup
        // for pendingItem (id 3). For streams the lookup is stream metadata; for other items it
        // reads tags from an asset descriptor or over HTTP. Every path ends by posting the
        // progress dialog's removal and, on success, showing dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // When showingTrackInfo is false, the dialog keeps whatever it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (heading != null) {
                        // An empty title shows track_has_no_title instead.
                        heading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text together when its text is non-empty, and
                    // hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's view has been
                                // laid out, when the restored offset can be applied.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A null pendingItem means there is nothing to look up, and the progress dialog is
                // removed by a posted runnable.
                if (pendingItem != null) {
                    final AudioItem infoItem = pendingItem;
                    // Streams are looked up through stream metadata. Everything else reads track
                    // tags.
                    boolean getShoutcast = infoItem.source.isStream();
                    if (getShoutcast) {

                        // Only a URL that differs from lastBadHtml is fetched. For the same URL
                        // the dialog opens at once with the empty status and no stream details.
                        if (isNewBadHtml(infoItem.uri)) {

                            pendingItem = infoItem;
                            // The callback gets this activity and the item, so it can call
                            // showTrackInfo with the result.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio282080StreamInfoCallback(this, infoItem));
                            pendingTask = task;
                            task.execute(new String[]{infoItem.uri});

                        } else {

                            showTrackInfo(infoItem, StreamStatus.empty());

                        }

                    } else {

                        pendingItem = infoItem;
                        // Shared by the asset and HTTP lookups. It clears the pending state, then
                        // on the UI thread removes the progress dialog and fills the fields from
                        // the tags. A null result shows empty artist, album and year, and dialog 2
                        // is then shown.
                        InfoCallback metadataCallback = new InfoCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo mi) {

                                // Cleared before posting, so a cancel arriving in between finds no
                                // task.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog must be removed before dialog 2
                                            // is shown.
                                            removeDialog(3);
                                            TrackInfo mediaInfo = mi;
                                            trackInfoTitle = infoItem.title;
                                            trackInfoShoutcast = "";
                                            if (mediaInfo != null) {
                                                trackInfoArtist = mediaInfo.artist;
                                                trackInfoAlbum = mediaInfo.album;
                                                trackInfoYear = mediaInfo.year;
                                            } else {
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewBadHtml(infoItem.uri);
                                        }
                                    });
                            }

                        };

                        // Asset items are opened as file descriptors from the APK's assets. Remote
                        // items go through HTTP.
                        if (infoItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            pendingTask = task;
                            try {
                                String assetPath = infoItem.uri;
                                // A non-empty playlist folder is prefixed, so folder "F" with item
                                // "a.mp3" opens "F/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                // AssetManager.openFd throws for missing or compressed assets,
                                // which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the progress dialog is removed
                                // and a toast tells that no info could be had. Removal is posted
                                // so it runs after the current showDialog call completes.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio282080TrackInfoError(this));
                            }

                        } else {

                            // The HTTP lookup reads the item's URI and reports through the same
                            // callback.
                            HttpInfoTask task = new HttpInfoTask(metadataCallback);
                            pendingTask = task;
                            task.execute(new String[]{infoItem.uri});

                        }
                    }
                } else {
                    // The dialog is removed by a posted runnable, as in the asset error path.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * A background color of -1 means no swatch, and the control bar keeps its color. The text
     * color is always passed on, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the toolbar with its own icon, or removed. The refresh item is
     * kept only for expandable playlists. A spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set here, and startRefreshAnimation needs it to show the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * always shows the preference rather than the playlist's own fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the toolbar and overflow items. A case that leaves handled false passes the item to
     * the superclass, whose result is returned. The shuffle entries do this even after applying
     * the mode, and the repeat entries do it only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts false so unmatched ids fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries change the mode only while a playlist exists. Otherwise they count as
            // unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before the playlist is rebuilt, so refreshPlaylistAdapter
            // can restore it when EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's current track: its title in listening_to, then
            // the URI when shareable. Without a service track the playlist's selected item is
            // used, and the screen title is the last fallback.
            case R.id.share:
            {
                String shareText = "";
                // The service track is used even when the service is on another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a selection, so getCurrentItem has an index
                    // to read.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                // An empty text gets the screen title filled into listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityStyleUtils.getScreenTitle(this, screenIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }

        }

        if (!handled) {

            if (super.onOptionsItemSelected(item)) return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // The write-settings screen's answer is found by checking canWriteSettings again;
                // resultCode is not used. On success the chain continues with the pending values,
                // and otherwise the pending action is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Finishes the storage permission step. When the first result is granted, the ringtone type
     * for the code is applied to pendingTrackIndex. The pending action is cleared afterwards in
     * every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermissionAndSet; every other code goes to the
        // superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing after every result keeps a later onActivityResult from replaying this request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup keeps its callback from touching dialogs of a destroyed activity. The
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position and playback state are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Saves the first fully visible row (0 when none is) as "listIndex", and the playlist's
     * playback state and current index, into this activity's preferences. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example in an empty list.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    // The state and index are written only when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * After a restart an expandable playlist may have changed on disk, so the ads are refreshed
     * and the manager status is read.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            // Refresh our ads
            AdHelper.refresh();

            // Find out if the playlist needs reloading
            PlaylistStatus status = Audio282080_PlaylistManager.readStatus(this);
            // An EXPANDED status re-runs the expansion, and a SAVED status reloads the saved file
            // with a one-day age limit (86,400,000 ms). Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // need to load the saved playlist
                startPlaylistLoad(1000 * 60 * 60 * 24);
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

    /**
     * Binds the playback and cache services and registers the three local receivers, then shows
     * the unbound state until playbackConnection arrives. The receivers are created only when
     * null, so each is registered once per onStart and onStop pair.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still in progress is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent. cacheConnection loads the cache and
        // starts a sync when it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver looks at. An action missing here
        // would never reach it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.Audio282080.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service connects, so this first draws the reset state. The connection
        // callback redraws with real data.
        refreshPlaybackUi();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Undoes onStart and saves work. An expandable playlist is saved unless the manager is already
     * saving or expanding. The cache sync is cancelled, both services are unbound, the receivers
     * are unregistered, and the cached seek bar and title views are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so this screen's list is not written over
        // the manager's own result.
        if (playlistExpandable && !Audio282080_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so the background task stops using the activity's fields while it is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is also unbound; unbindService accepts a connection
        // passed to bindService before onServiceConnected.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here means service broadcasts are not processed while the screen is
        // stopped. onStart and refreshPlaybackUi catch up on return.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the info dialog and lookup state, the spinner and menu flags, and the title, under the
     * keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a lookup is in progress. onCreate treats its presence as a
        // reason to reopen the info flow.
        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise the key is left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets configChanging before the superclass builds the retained object. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the text in statusText before looking for the view, so the checks against no_track
     * work even when the title view is not found.
     */
    private void setTrackTitle(String title) {
        // statusText is saved and restored, and onCreate puts this text back in the title.
        statusText = title;
        TextView view = (trackTitleView != null) ? trackTitleView
                : (TextView) findViewById(R.id.track_title);
        if (view != null) {
            trackTitleView = view;
            view.setText(title);
        }
    }

}
