/*
 * Commands arrive through onStartCommand, which routes play, pause, stop, next and previous to the
 * player. Play either resumes the paused current item, starts a track by index, or parks an
 * autoplay request until a manager loads its playlist. Starting a track resets the player,
 * announces the title, Preparing and the index, and prepares asynchronously. Then onPrepared
 * starts playback, onCompletion moves on by the playlist's rules, and onError counts failures and
 * either skips or stops. Every state change goes through setState, which copies it onto the
 * playlist, holds the foreground notification only while Playing, and broadcasts it with the
 * player type.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service: started by the screens' commands and bound by them. It owns one MediaPlayer
 * and plays the items of the playlist it was handed (the screen's own instance, read live).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lies between a track's start and onPrepared; only Playing and Paused count as
     * prepared, so position, duration and seeking work only in those two.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * onStartCommand has no branch for START, so an intent with it only makes sure the service is
     * running.
     */
    public static final String ACTION_START = "com.jalvomex.nadadering.pubgoffline.audio.action.START";
    public static final String ACTION_PLAY = "com.jalvomex.nadadering.pubgoffline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.jalvomex.nadadering.pubgoffline.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.jalvomex.nadadering.pubgoffline.audio.action.STOP";
    public static final String ACTION_NEXT = "com.jalvomex.nadadering.pubgoffline.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.jalvomex.nadadering.pubgoffline.audio.action.PREVIOUS";

    /**
     * Read by play, where a missing value is -1 and means the playlist's current track; also sent
     * with TRACK_CHANGED.
     */
    public static final String EXTRA_TRACK_INDEX = "com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX";
    /**
     * An int stored from each PLAY intent, 0 if absent, and echoed with every STATE_CHANGED
     * broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE";
    /**
     * When set and different from the current playlist's id, play defers the request until that
     * playlist has been loaded.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_ID";
    /**
     * Prefix of the loading manager's broadcasts; the service listens for this prefix followed by
     * broadcast.PLAYLIST_LOADED.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Title used to find the track again when the index no longer points at it.
     */
    public static final String EXTRA_TITLE = "com.jalvomex.nadadering.pubgoffline.extra.TITLE";
    /**
     * A PendingIntent that play sends to get the requested playlist loaded.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The name of a PlaybackState constant.
     */
    public static final String EXTRA_STATE = "com.jalvomex.nadadering.pubgoffline.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.jalvomex.nadadering.pubgoffline.extra.NOW_PLAYING_TEXT";
    /**
     * Position handed to MediaPlayer.seekTo, in milliseconds.
     */
    public static final String EXTRA_SEEK_POSITION = "com.jalvomex.nadadering.pubgoffline.extra.SEEK_POSITION";
    /**
     * The playback error string formatted with the now-playing text.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.jalvomex.nadadering.pubgoffline.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * The one notification that startForeground posts each time playback reaches Playing.
     */
    private static final int NOTIFICATION_ID = 1;

    // Consecutive playback failures; the screens clear it whenever they hand over a list or act
    public volatile int retryCount;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created once in onCreate and reused for every track through reset; onDestroy releases it and
     * sets it to null, which the null checks guard against.
     */
    private MediaPlayer mediaPlayer;

    // Read from the cache tasks' worker thread as well
    private volatile Playlist playlist;
    /**
     * The item last given to playTrack; play compares it by reference to decide whether a PLAY
     * resumes the paused track.
     */
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current item has an http or https uri.
     */
    private volatile boolean streaming;
    /**
     * Title of the current track, shown in the notification and used in the error message.
     */
    private volatile String nowPlayingText = "";

    // Set when the current track was started by the service itself (completion or error skip)
    private boolean autoAdvance;
    private int playerType;
    /**
     * Reported only while there is no playlist; setRepeatMode also writes the mode onto the
     * playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // Autoplay request waiting for its playlist to be loaded by its manager
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * Registered at most once and unregistered when the awaited playlist plays or the service is
     * destroyed.
     */
    private BroadcastReceiver loadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds a partial wake lock while playing, so the CPU keeps running with the
        // screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Notification channels exist only from Android O; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // START and PLAY intents also bind; their commands already came through onStartCommand
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Taken before play, so the state broadcasts that play sends already carry it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            // The new current index is played only when the playlist reports that it moved;
            // otherwise nothing changes.
            if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(list.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null && list.previous()) {
                playTrack(list.getCurrentIndex());
            }
        }
        // If the system kills the service it is not restarted, so playback does not resume on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A receiver left from an unfinished autoplay request is unregistered so it does not
        // outlive the service.
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        stopForeground(true);
        // Released last; playTrack, stop and the position getters check for the null player after
        // this.
        mediaPlayer.release();
        mediaPlayer = null;
        state = PlaybackState.Stopped;
        super.onDestroy();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;

        // Autoplay from the cache service: the playlist may have to be loaded first
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // The request is kept so playPending can complete it; a newer request overwrites an
            // older one.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            // The manager calls onPlaylistLoaded, then broadcasts PLAYLIST_LOADED
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Only one receiver is registered even if several requests arrive before the load
            // finishes; with no prefix none is registered.
            if (loadedReceiver == null && prefix != null) {
                loadedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        // Reads the static loadedPlaylist, which the manager sets before
                        // broadcasting; playPending ignores it unless its id matches the request.
                        playPending(loadedPlaylist);
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(loadedReceiver, filter);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the request, so playPending then ignores any
                    // later load.
                    pendingPlaylistId = null;
                }
            }
            // Playback waits for the load; nothing else changes now.
            return;
        }
        // Without a playlist set by a screen, PLAY does nothing.
        if (list == null) {
            return;
        }
        if (index == -1) {
            // No index means the current track, or the first one when the current index is below
            // zero (-1 gives 0).
            index = Math.max(list.getCurrentIndex(), 0);
        }
        index = findTitle(list, index, title);
        AudioItem item = list.getItem(index);
        // Resume only if paused and the resolved item is the very object playing; a PLAY for any
        // other track restarts it through playTrack.
        if (state == PlaybackState.Paused && item != null && item == currentItem) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    // The index of the track with the given title, from the given index on (the order may have changed)
    private static int findTitle(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        // No title, or the index already holds that title, keeps the index. Example: index 2
        // titled "B" with title "B" gives 2; if "B" moved to 5, the scan returns 5.
        if (title == null || (item != null && title.equals(item.title))) {
            return index;
        }
        // The scan starts at index 0 and takes the first match; if no track has the title, the
        // given index stands.
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void playTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        // No item at that index, no playlist, or a player already released in onDestroy leaves
        // everything as it is.
        if (item == null || mediaPlayer == null) {
            return;
        }
        // The playlist's current index moves first, so next and previous work from the track
        // actually playing.
        list.setCurrentIndex(index);
        currentItem = item;
        streaming = item.hasShareableUri();
        // reset is needed before a new data source can be set; it also drops any track still
        // playing or preparing.
        mediaPlayer.reset();
        setNowPlayingText(item.title);
        // Preparing keeps the foreground notification as it is, since setState neither starts nor
        // stops it in that state.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        try {
            if (item.isAsset()) {
                // Assets are opened inside the playlist's folder: folder "music" with uri "a.mp3"
                // opens asset "music/a.mp3".
                String path = list.folder != null && list.folder.length() > 0 ? list.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // Offset and length are passed because the asset's descriptor points into a larger
                // file; the descriptor may be closed once setDataSource returns.
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote and other uris go straight to MediaPlayer.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparation runs in the background; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed source is handled like a playback error, so it counts toward retryCount and
            // may skip to the next track.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Pausing is only valid while Playing; in any other state the call is ignored.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            // reset keeps the player for reuse; it is released only in onDestroy.
            mediaPlayer.reset();
        }
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    // Next track after a completion (or a failure), by the playlist's repeat mode; stops at the end with OFF
    private void advance() {
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            // Marks the track as started by the service, so a failure on it can be skipped instead
            // of stopping playback.
            autoAdvance = true;
            playTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare clears the failure count, so a run of skips is counted from here.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryCount++;
        // reset takes the player out of its error state so playTrack can reuse it.
        mp.reset();
        Playlist list = playlist;
        // A track the service started by itself is skipped, until every track has failed once
        boolean skip = autoAdvance && list != null && retryCount < list.size();
        if (!skip) {
            stop();
        }
        // Sent after Stopped, which blanks the screens' title, so that the message stays shown
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, nowPlayingText)));
        if (skip) {
            // advance plays the next track, or stops when the playlist will not move on.
            advance();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The state is copied onto the playlist as well, whenever one is set.
            list.playerState = newState;
        }
        // Only Playing holds the foreground; Preparing leaves it unchanged so moving between
        // tracks keeps the notification, while Paused and Stopped remove it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // Stored before broadcasting, so a screen reading getNowPlayingText on receipt sees the
        // new text.
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.ownerClassName != null) {
            // Tapping the notification opens the activity class the playlist names, brought
            // forward rather than stacked on top.
            Intent open = new Intent().setClassName(this, list.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists only from Android M; UPDATE_CURRENT refreshes the extras of an
            // existing PendingIntent with request code 0.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** The playlist of the last fresh load, kept for the service until the next one. */
    static volatile Playlist loadedPlaylist;
    /** The last playlist a manager expanded, with its added tracks. */
    static volatile Playlist expandedPlaylist;

    /** Called by a playlist manager right after a fresh load, before it broadcasts PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the expanded playlist, before PLAYLIST_EXPANDED. */
    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    // Completes an autoplay request that was waiting for this playlist
    private void playPending(Playlist loaded) {
        // Loads of other playlists are ignored, as are loads after the request was dropped or
        // already played.
        if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        // The receiver goes as soon as the awaited playlist arrives, so later loads cannot restart
        // playback.
        broadcastManager.unregisterReceiver(loadedReceiver);
        loadedReceiver = null;
        playlist = loaded;
        retryCount = 0;
        // The new list starts with a clear failure count and as user-started, so a failure on its
        // first track stops rather than skips.
        autoAdvance = false;
        // Example: a pending index of -1 becomes 0, then findTitle looks for the pending title.
        playTrack(findTitle(loaded, Math.max(pendingTrackIndex, 0), pendingTitle));
    }

    //
    // Binder API for the screens
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist leaves the current track playing; next, previous and completions
        // then use the new list.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // Gives -1 while Stopped or Preparing, or once the player is released.
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        if (isPrepared() && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            // Broadcast only when the seek was actually passed to the player.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setAutoAdvance(boolean autoAdvance) {
        // false makes the next failure stop playback instead of skipping, until advance sets it
        // again.
        this.autoAdvance = autoAdvance;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // The playlist's own mode wins once there is a playlist.
        return list != null ? list.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // SEQUENTIAL while there is no playlist.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These return the action constants that onStartCommand dispatches on.
     */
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
