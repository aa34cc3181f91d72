/*
 * onCreate registers one receiver for both the playlist manager and the audio service, then asks
 * the manager to load the saved playlist. A not-loaded result calls expandPlaylist, and a loaded
 * or expanded result goes through setPlaylist. onStart binds AudioService, and the connection
 * calls setPlaylist again, so whichever of the two arrives second can put the service's own copy
 * in place. Track info takes two steps: a context-menu pick stores infoItem and shows dialog 3,
 * whose preparation starts a lookup; a callback then fills the trackInfo fields and shows dialog
 * 2, whose preparation copies them into its view. The trackInfo fields and showingTrackInfo are
 * saved, so an open info dialog survives recreation.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows one playlist with music controls. The playlist comes from Audio272191_PlaylistManager: its
 * saved copy, or, when there is none, the track arrays expanded and saved. Tracks play through
 * AudioService; a row's context menu shows its track info, looked up by StreamInfoCallback,
 * TrackInfoCallback, TrackInfoFallback and TrackInfoError.
 */
public class Audio272191 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Both the load and the expansion use this name, so a playlist expanded and saved here is what
     * the next load finds.
     */
    private static final String PLAYLIST_FILE = "Audio272191_playlist.json";
    /**
     * Context-menu group of the track info item, beside the adapter's playback groups.
     */
    private static final int TRACK_INFO = 6;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until the bind completes and again after a disconnect; every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so that onStop unbinds only in that case.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistAdapter adapter;
    /**
     * Null until the manager delivers a playlist; after setPlaylist it may be the service's
     * instance rather than the loaded one.
     */
    private Playlist playlist;
    /**
     * Set each time dialog 2 is created; onPrepareDialog and showInfo reach the dialog's views
     * through it.
     */
    private View infoView;
    /**
     * What the info dialog (2) shows; the helpers fill them in before they show it.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This offset is not saved, so a dialog restored after recreation opens at 0.
     */
    int trackInfoScrollY;
    /**
     * Dialog 2 is filled only while this is true. OK and cancel clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The stream whose status page could not be read; it is not looked up again.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog (3) looks up, and the lookup running.
     */
    private AudioItem infoItem;
    /**
     * Kept so that cancelling dialog 3 or destroying the screen can cancel the lookup;
     * showTrackInfo sets it back to null.
     */
    private TrackInfoTask<?, ?> infoTask;
    /**
     * Errors and fallbacks are posted here, so they run after onPrepareDialog has returned rather
     * than removing dialog 3 while it is still being prepared.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives access to the service, and setPlaylist runs again so that, if the
            // service already plays this playlist, its instance replaces the loaded one.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            setPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls see null and skip every action on the service.
            audioService = null;
        }
    };

    /**
     * Receives the playlist manager's results and, while the service plays this playlist, its
     * playback news.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio272191_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // There is no saved copy, so the playlist is built from the resource arrays and
                // saved; the EXPANDED broadcast then delivers it.
                expandPlaylist();
            }
            else if (Audio272191_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio272191_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // After either result the playlist sits in the manager, and this screen reads it
                // from there.
                setPlaylist(Audio272191_PlaylistManager.getCurrentPlaylist());
            }
            else if (isPlayingCurrent()) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                    updatePlayPause();
                    // The rows are redrawn so they show the new playback state.
                    adapter.notifyDataSetChanged();
                }
                else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    setTrackTitle(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
                else if (AudioService.BROADCAST_ERROR.equals(action)) {
                    setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272191_activity_title);

        // The info dialog shown before a recreation is shown again with the same info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The order matches onSaveInstanceState: title, artist, album, year, shoutcast,
            // description.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
        }

        // Music controls: play, pause, previous and next; the rest of the shared controls stay
        // hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.time_current, R.id.seekbar, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen receives every row's clicks and context menus from the adapter.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio272191);
        recyclerView.setAdapter(adapter);

        // Registered until onDestroy, so that no result of the playlist manager is missed.
        IntentFilter intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        intentFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intentFilter.addAction(AudioService.BROADCAST_ERROR);
        intentFilter.addAction(Audio272191_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(Audio272191_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intentFilter.addAction(Audio272191_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, intentFilter);

        // A load or expansion already running, for example across a rotation, is not started
        // again; its broadcast delivers the playlist.
        if (!Audio272191_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio272191_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }

        // The hardware volume keys change the music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager is seeded with an empty playlist carrying the id, source and owner, then fills it
     * from the four resource arrays and saves it to the file the load reads.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Asset tracks are opened under this folder when their tags are read, as folder plus "/"
        // plus the item's uri.
        builder.folder = "Audio272191/playlist_755236_647135_272191";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = getClass().getName();
        Audio272191_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(Audio272191_PlaylistManager.ACTION_EXPAND, null, this, Audio272191_PlaylistManager.class);
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio272191_track_files);
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio272191_track_titles);
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio272191_track_descriptions);
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio272191_track_types);
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving to PLAYLIST_FILE lets the next load succeed instead of expanding the arrays
        // again.
        intent.putExtra(Audio272191_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * When the service already holds this playlist with its tracks, its instance is shown, so the
     * list and the controls follow the track it plays.
     */
    private void setPlaylist(Playlist newPlaylist) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // A service playlist with no tracks is never adopted, even when isSameAs matches.
        if (servicePlaylist != null && servicePlaylist.size() > 0 && servicePlaylist.isSameAs(newPlaylist)) {
            newPlaylist = servicePlaylist;
        }
        playlist = newPlaylist;
        adapter.setPlaylist(playlist);

        // The title is taken from the service only when it plays this playlist; otherwise the
        // shown title stays as it is.
        if (isPlayingCurrent()) {
            setTrackTitle(audioService.getTrackTitle());
        }
        updatePlayPause();
    }

    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        if (audioService != null && playlist != null) {
            // The service gets this playlist before the play intent, so the index counts rows of
            // this list.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(intent);
        }
    }

    /**
     * Pause shows while this playlist is preparing or playing, play otherwise.
     */
    private void updatePlayPause() {
        // When another playlist is playing, this screen counts as inactive and shows play.
        boolean active = isPlayingCurrent() && audioService.isActive();
        findViewById(R.id.play).setVisibility(active ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        ((TextView)findViewById(R.id.track_title)).setText(title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Play starts the current track (the first without one); pause, previous and next act only on
     * this playlist playing.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.play) {
            // A current index below 0 becomes 0; for example, -1 plays the first row.
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        }
        else if (isPlayingCurrent()) {
            // Only play, pause, prev and next have this listener, so any id other than pause or
            // prev means next.
            String action = viewId == R.id.pause ? audioService.getPauseAction()
                    : viewId == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The row position is stored as the item id and read back in onContextItemSelected.
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // this screen has no cache: the adapter's download entries are not offered
        for (int group : new int[] {PlaylistAdapter.DOWNLOAD_AND_PLAY, PlaylistAdapter.QUEUE_DOWNLOAD,
                PlaylistAdapter.CANCEL_DOWNLOAD, PlaylistAdapter.DELETE_FROM_CACHE}) {
            menu.removeGroup(group);
        }
    }

    /**
     * The group picks the action and the item id is the playlist row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        switch (item.getGroupId()) {
            case TRACK_INFO:
                // The item is held for onPrepareDialog(3), which takes it and clears it.
                infoItem = playlist.getItem(position);
                showDialog(3);
                return true;
            case PlaylistAdapter.PLAY_THIS_TRACK:
            case PlaylistAdapter.PLAY_FROM_HERE:
                playTrack(position);
                return true;
            case PlaylistAdapter.PAUSE_THIS_TRACK:
            case PlaylistAdapter.STOP_THIS_TRACK:
                if (audioService != null) {
                    // Pause and stop are sent to the service whichever track it is playing, not
                    // only this row's.
                    startService(new Intent(item.getGroupId() == PlaylistAdapter.PAUSE_THIS_TRACK
                            ? audioService.getPauseAction() : audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            case PlaylistAdapter.RESTART_THIS_TRACK:
                if (audioService != null) {
                    // This seeks within the service's current track, which need not be this row's.
                    audioService.seekTo(0);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the progress dialog shown while it is looked up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Each creation inflates a new view and replaces infoView with it.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a recreated screen from showing the dialog
                        // again.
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
                        // The lookup stops, and the next showDialog(3) builds the dialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                        }
                        removeDialog(3);
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the lookup: a stream's status page unless it failed before, an
     * asset's or a remote file's tags. Without an item (a dialog restored after recreation) the
     * lookup fails at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // A dialog 2 restored after recreation is refilled from the fields that onCreate read
        // back.
        if (id == 2 && showingTrackInfo) {
            ((TextView)infoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfo(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfo(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfo(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfo(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfo(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Every path that shows dialog 2 first sets the offset to 0.
            infoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
        else if (id == 3) {
            AudioItem item = infoItem;
            // Clearing it means each selection serves one lookup; a dialog 3 prepared again
            // without a new selection takes the error path.
            infoItem = null;

            if (item == null) {
                handler.post(new TrackInfoError(this));
            }
            else if (item.source.isStream()) {
                // A stream whose status page failed before skips the network and shows only its
                // title and description.
                if (item.uri.equals(lastBadHtml)) {
                    handler.post(new TrackInfoFallback(this, item));
                }
                else {
                    StreamMetadataTask task = new StreamMetadataTask(new StreamInfoCallback(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                }
            }
            else if (item.isAsset()) {
                try {
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                    // The asset path is the playlist folder, a slash and the item uri; for
                    // example, folder "Audio272191/playlist_755236_647135_272191" and uri "a.mp3"
                    // give "Audio272191/playlist_755236_647135_272191/a.mp3".
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    infoTask = task;
                }
                catch (IOException e) {
                    // An asset that cannot be opened still shows the item's own title and
                    // description.
                    handler.post(new TrackInfoFallback(this, item));
                }
            }
            else {
                HttpInfoTask task = new HttpInfoTask(new TrackInfoCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A section of the info dialog shows only with text; its heading, line and text hide together.
     */
    private void showInfo(int headingId, int lineId, int textId, String text) {
        // Null and empty are treated alike; for example, a year of "" hides the year heading, line
        // and text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)infoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a stream's status with its song title under the track's; a failed lookup
     * (StreamStatus.empty()) is told instead.
     */
    void showTrackInfo(AudioItem item, StreamStatus info) {
        // The stream lookup has ended either way, so there is nothing left to cancel.
        infoTask = null;

        if (info == StreamStatus.empty()) {
            handler.post(new TrackInfoError(this));
            return;
        }
        // Only a successful status reaches this point; the error path removes dialog 3 inside
        // TrackInfoError.
        removeDialog(3);
        String newLine = System.getProperty("line.separator");
        // For example, title "Radio" and song "Song A" give "Radio", a blank line, then "Song A";
        // an empty song title leaves just "Radio".
        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Five lines, each from a format string: online or offline, current and unique listeners,
        // peak, maximum, and bitrate.
        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The array order must match the reads in onCreate; the scroll offset and infoItem are not
        // saved.
        outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bind lasts from start to stop, and BIND_AUTO_CREATE creates the service if it is not
        // running; the connection then reapplies the playlist.
        serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A service started by play keeps running after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before the screen goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // This unregisters the receiver that onCreate registered.
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Callback for loading the track info of one item. It hands the loaded info together with the
     * captured item to Audio272191.
     */
    static final class StreamInfoCallback implements StreamMetadataTask.PlayerCallback {
        final Audio272191 activity;
        final AudioItem item;
    
        StreamInfoCallback(Audio272191 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public void onTrackInfo(StreamStatus info) {
            // A real status and the empty status both go to showTrackInfo, which tells them apart.
            this.activity.showTrackInfo(this.item, info);
        }
    
        @Override
        public void onError(String url, int code) {
            // Only the URLs of these two error codes are kept
            switch(code) {
                case StreamMetadataTask.ERROR_NOT_STATUS_PAGE: case StreamMetadataTask.ERROR_FETCH: {
                    // The next info request for this URL then shows TrackInfoFallback without
                    // fetching.
                    this.activity.lastBadHtml = url;
                }
                // All other codes land in this empty branch and are ignored.
                default: {
                }
            }
        }
    }

    /**
     * Shows the track info of the captured item. With null info, artist, album and year are set to
     * empty strings so values from a previously shown track do not remain.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio272191 activity;
        final AudioItem item;
    
        TrackInfoCallback(Audio272191 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(3);
            this.activity.trackInfoTitle = this.item.title;
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Tags never carry a stream status, so that section of the dialog hides.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            // The flag is set before dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows track info from the item alone, using only its title and description. Artist, album, year
     * and shoutcast are cleared so nothing from a previous track remains.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio272191 activity;
        final AudioItem item;
    
        TrackInfoFallback(Audio272191 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }
    
        @Override
        public void run() {
            // Dialog 3 is removed before dialog 2 is filled and shown.
            this.activity.removeDialog(3);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Ends a failed lookup: dialog 3 goes away and a long toast reports the failure, and no info
     * dialog follows.
     */
    static final class TrackInfoError implements Runnable {
        final Audio272191 activity;
    
        TrackInfoError(Audio272191 activity) {
            super();
            this.activity = activity;
        }
    
        @Override
        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
