/*
 * IntentService that loads, saves and expands a Playlist on its worker thread, handling one intent
 * at a time. The playlist is kept in a static field shared with callers through getCurrentPlaylist
 * and setCurrentPlaylist. Status is written both to a volatile field and to a private
 * SharedPreferences key, so other components can poll it through readStatus and its helpers.
 * Outcomes go out as LocalBroadcastManager intents. CANCEL is handled in onStartCommand on the
 * main thread and sets flags that the worker checks after loading or building. EXPAND needs a
 * playlist to be loaded or set beforehand.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453998_PlaylistManager
extends IntentService {
    private static final String PREFS_NAME = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.";
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Only ever set to true, so once cancelled this instance reports every later load or expand as
     * cancelled; a new instance starts at false.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread can mark the worker's
     * current loader or builder cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would instead default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453998_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio453998_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = Audio453998_PlaylistManager.readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = Audio453998_PlaylistManager.readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio453998_PlaylistManager.currentPlaylist = playlist;
    }

    public Audio453998_PlaylistManager() {
        super("Audio453998_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so shutting down does not mark an in-progress
        // save cancelled; the builder is cancelled in any state.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // LOADING is set before the filename is checked, so a missing or empty name leaves
        // ERROR_LOADING as the final status.
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAge);
            // The result counts only if no cancel flag is set and neither the loader nor any
            // builder left from an earlier EXPAND on this instance is marked cancelled.
            if (!this.cancelled && ((this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {
                if (playlist != null) {
                    if (playlist == null) return;
                    Intent success = new Intent();
                    success.setAction(ACTION_PLAYLIST_LOADED);
                    success.addCategory("android.intent.category.DEFAULT");
                    // The static field is set before the broadcast so that receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    success.putExtra(EXTRA_FILENAME, filename);
                    success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(success);
                    return;
                }
                // Reached when loading ended without cancellation; the status then comes from
                // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent error = new Intent();
                error.setAction(ACTION_PLAYLIST_NOT_LOADED);
                error.addCategory("android.intent.category.DEFAULT");
                error.putExtra(EXTRA_STATUS, this.status.name());
                error.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(error);
                return;
            }
            // A loader cancelled without failing returns null with its status still LOADING, so
            // the status is set to CANCELLED_LOADING here.
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if (!ACTION_EXPAND.equals(action)) {
            String filename;
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio453998_PlaylistManager.currentPlaylist, filename);
                return;
            }
            // CANCEL takes effect in onStartCommand, so here it does nothing, as does any unknown
            // action.
            ACTION_CANCEL.equals(action);
            return;
        }
        this.setStatus(PlaylistStatus.EXPANDING);
        // The static field is copied into a local, so a setCurrentPlaylist call during the build
        // does not change which playlist is expanded.
        Playlist currentPlaylist = Audio453998_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        String playlistId = currentPlaylist.id;
        // All four array ids must be supplied; a missing extra gives 0, for which getStringArray
        // throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
        // Only the empty string turns saving off. A null filename with the flag set still tries to
        // save, which ends in ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, currentPlaylist.id);
            return;
        } else if (currentPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // The builder is stored in the field before the tracks are added, so a cancel
                // arriving during addTracks or build can reach it.
                this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                if (this.playlistExpander != null) {
                    Playlist.PlaylistBuilder expanderBuilder = this.playlistExpander;
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expanderBuilder.description = currentPlaylist.description;
                    expanderBuilder.author = currentPlaylist.author;
                    expanderBuilder.imageUrl = currentPlaylist.imageUrl;
                    expanderBuilder.link = currentPlaylist.link;
                    playlist = expanderBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // Cancellation is checked after the build, so a playlist built while a cancel arrived is
        // thrown away.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (playlist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // The service is notified with the expanded playlist, and only after that is the
            // static field replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent expanded = new Intent();
                expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                expanded.addCategory("android.intent.category.DEFAULT");
                Audio453998_PlaylistManager.currentPlaylist = playlist;
                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcaster.sendBroadcast(expanded);
            }
            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an expand-and-save
            // the stored status is a saving status, not EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filenameToSave);
            }
            return;
        }
        // Reached when resources were unavailable or the build returned null.
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, playlistId);
    }

    /**
     * The field is set first, then the value is written with commit, which writes synchronously;
     * this blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_STATUS, s.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, with the
     * matching status set in each case except cancellation.
     */
    private Playlist loadPlaylist(String playlistPath, long localCacheMaxAge) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // Example: with a max age of one day (86,400,000 ms), a playlist saved 90,000,000
                // ms before this moment is STALE. A save time later than now gives a negative age,
                // which also counts as stale.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistPath);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long localAge = now - this.playlistLoader.savedTimeMillis;
                if (localCacheMaxAge > 0 && (localAge < 0 || localAge > localCacheMaxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told only after the cancel, failure and age
                // checks have all passed.
                playlist = this.playlistLoader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced with one that wraps this playlist, so a cancel or onDestroy
        // during the save targets it.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                savedBroadcast.addCategory("android.intent.category.DEFAULT");
                savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(savedBroadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell ERROR, CANCELLED and other outcomes
     * apart; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
        // objects while a load or expand is still running. The stopSelf call leads to onDestroy,
        // which repeats the builder cancellation.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, including CANCEL, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
