package com.jalvomex.nadadering.pubgoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers call its two static hooks from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** The playlist of the last fresh load, kept for the service until the next one. */
    static volatile Playlist loadedPlaylist;
    /** The id of the last playlist a manager expanded. */
    static volatile String expandedPlaylistId;

    /** Called by a playlist manager right after a fresh load, before it broadcasts PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the pre-expansion playlist (only its id counts), before PLAYLIST_EXPANDED. */
    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylistId = playlist != null ? playlist.id : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
