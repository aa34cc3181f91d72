/*
 * Owns one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused.
 * Start intents and the main-thread hooks call play(), pause(), resume() and stop(). play() always
 * releases the old player and prepares a new one asynchronously; onPrepared() starts it, and
 * onCompletion() moves on through nextIndex(). setState() is the one place the state changes: it
 * mirrors the state into the playlist, broadcasts it and refreshes the foreground notification.
 * Remote tracks play from the cached copy when AudioCacheService holds one, otherwise from their
 * URL.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The audio screens bind to it to share their
 * playlist and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every change is
 * sent as a local broadcast. The PlaylistManagers hand it freshly loaded playlists through the
 * static hooks onPlaylistLoaded() and onPlaylistExpanded().
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Errors also end in Stopped, since error() releases the player and sets this state.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Sent through LocalBroadcastManager, so only this app's receivers get them, each with
     * CATEGORY_DEFAULT added by broadcast().
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for every update, so each startForeground() call replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the static hooks the PlaylistManagers call. */
    private static volatile AudioService instance;

    /** Track to play when a playlist arrives while autostart is on. */
    public int startIndex;
    /**
     * Read only by playlistArrived(), when a playlist is accepted with no PLAY waiting for it.
     */
    private boolean autoStart;
    /** Track waiting for the playlist that a PLAY intent asked to reload, or -1. */
    private int pendingIndex = -1;

    /**
     * The live object shared with bound screens; setState() and setRepeatMode() write into it.
     */
    private Playlist playlist;
    /**
     * Used only while there is no playlist. A playlist that arrives later keeps its own mode, and
     * this value is not copied into it.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only when play() set a network URL as the data source; releasePlayer() clears it.
     */
    private boolean streaming;
    private String trackTitle = "";
    /**
     * Main-thread handler, so playlistArrived() runs on the same thread as the service's own
     * callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the bind completes and after a disconnect, and then play() uses the item's uri
     * instead of a cached file.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other kind of binder leaves cacheService unchanged.
            if (service instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; on earlier releases the builder's
        // channel id is ignored. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Cached copies of the tracks are looked up through the cache service.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Set last, once handler and broadcastManager exist, so a hook that sees the instance can
        // post to it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, the same way cacheConnection
        // reads AudioCacheService.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, and then nothing happens.
        String action = intent != null ? intent.getAction() : null;
        // PLAY with no index plays track 0, and PLAY on the paused current track resumes it.
        // PREVIOUS wraps: at index 0 of 5 it plays (0 + 5 - 1) % 5 = 4. NEXT with no playlist gets
        // -1, which play() turns into stop().
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A finished download asks for a playlist that may no longer be in memory: the
            // PlaylistManager reloads it and hands it over through onPlaylistLoaded().
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The index waits in pendingIndex until playlistArrived(); the title is broadcast
                // at once, so screens show it while the playlist loads.
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null)
                    setTrackTitle(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no playlist will come, so the wait is
                    // dropped and nothing plays.
                    pendingIndex = -1;
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex())
                resume();
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            play(nextIndex(true));
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0)
            play((playlist.getCurrentIndex() + playlist.size() - 1) % playlist.size());
        // Not sticky: if the process dies, the service is not recreated to replay its last
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks that read instance from now on are dropped.
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    static void onPlaylistLoaded(Playlist playlist) {
        // Both checks run on the caller's thread. A null playlist, or no running service, drops
        // the call; otherwise playlistArrived() runs later on the main thread.
        final AudioService service = instance;
        // The PlaylistManagers call from their worker thread.
        if (service != null && playlist != null)
            service.handler.post(() -> service.playlistArrived(playlist));
    }

    /** Receives the playlist that the PlaylistManagers built by expanding. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Accepts a playlist only when a PLAY is waiting, or when the current playlist is missing or
     * empty; otherwise the new one is ignored. A waiting PLAY starts playback regardless of
     * autoStart.
     */
    private void playlistArrived(Playlist newPlaylist) {
        if (pendingIndex >= 0) {
            setPlaylist(newPlaylist);
            play(pendingIndex);
            // Cleared so that later arrivals fall to the empty-playlist rule.
            pendingIndex = -1;
        } else if (playlist == null || playlist.size() == 0) {
            setPlaylist(newPlaylist);
            if (autoStart)
                play(startIndex);
        }
    }

    /**
     * Every play builds a fresh MediaPlayer. A missing playlist or invalid index stops the service
     * instead, which is how the end of the list and NEXT with no playlist are handled.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        releasePlayer();
        // Set before the player exists, so getCurrentItem() already reports the new track while it
        // prepares.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        setTrackTitle(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String path = item.uri;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, and a null or empty folder
                // means the assets root. Example: folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? path : folder + "/" + path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource() returns. path is nulled so the
                // second setDataSource() below is skipped.
                fd.close();
                path = null;
            } else if (cacheService != null && cacheService.isInCache(path))
                path = cacheService.getFilePath(path);
            // For other items, path is now the cached file's path when the cache holds it,
            // otherwise the item's uri.
            if (path != null)
                player.setDataSource(path);
            // A cached file path is not a network URL, so streaming stays false for it as well as
            // for assets.
            streaming = path != null && URLUtil.isNetworkUrl(path);
            // prepareAsync() returns at once; onPrepared() or onError() follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here, such as a missing asset or a bad path, goes to error(), which
            // releases the half-built player.
            error(e.toString());
            return;
        }
        // The track change is broadcast before the Preparing state.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
    }

    /**
     * manual is true for NEXT and false on completion. Example with 3 tracks at index 2: NEXT
     * gives 0. Completion gives 0 under ALL_TRACKS, -1 (stop) under OFF, and 2 under ONE_TRACK,
     * replaying the track. NEXT ignores ONE_TRACK.
     */
    private int nextIndex(boolean manual) {
        if (playlist == null || playlist.size() == 0)
            return -1;
        int index = playlist.getCurrentIndex();
        if (!manual && getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
            return index;
        index++;
        if (index >= playlist.size())
            index = (manual || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) ? 0 : -1;
        return index;
    }

    /**
     * Acts only from Paused, just as pause() acts only from Playing, so a PAUSE during Preparing
     * is ignored.
     */
    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Nothing else stops the service: it keeps running only while it plays or is bound.
        stopSelf();
    }

    /**
     * Also clears streaming, so isStreaming() is false until play() sets it again.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    /**
     * Unlike stop(), it does not call stopSelf(). Example: what 1 and extra 2 produce the message
     * R.string.audio_service_error formatted with the track title and "1/2".
     */
    private void error(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error, trackTitle, message));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the player that play() created; starting it here is the only move from Preparing
        // to Playing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the list with repeat OFF, nextIndex() gives -1 and play() stops the
        // service.
        play(nextIndex(false));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        error(what + "/" + extra);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always STREAM's ordinal, whatever the item's source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Every state change refreshes the notification, and that is how the service enters and
        // leaves the foreground.
        updateNotification();
    }

    private void setTrackTitle(String title) {
        // trackTitle starts as "" and is assigned only here, so getTrackTitle() never returns
        // null.
        trackTitle = title != null ? title : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows the playing track while the service plays; a tap opens the screen that owns the
     * playlist.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        if (playlist != null && playlist.ownerClass != null)
            open.setClassName(this, playlist.ownerClass);
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the screen when it is already on top rather than stacking another
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT makes each update replace the previous
        // PendingIntent's extras.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns the live object, not a copy; screens shuffle it in place.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without starting playback. */
    public void setPlaylist(Playlist playlist) {
        // Leaves pendingIndex and the player untouched, so a track already playing is not
        // interrupted.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean hasTrack() {
        // Preparing does not count, so getPosition(), getDuration() and seekTo() call the player
        // only after it has started.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
                ? playlist.getItem(playlist.getCurrentIndex()) : null;
    }

    /** @return The position in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return The duration in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The position broadcast goes out right after the request, before MediaPlayer finishes
            // seeking.
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        // Unlike hasTrack(), this includes Preparing.
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** True while the track plays from the network rather than from a cached copy or an asset. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With a playlist present, its own mode wins, even over a value set before the playlist
        // arrived.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** The order itself is the playlist's: the screens shuffle the service's playlist object. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
