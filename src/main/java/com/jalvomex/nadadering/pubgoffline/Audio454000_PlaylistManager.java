/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread.
 * Requests arrive as intents using the ACTION_* constants, and each outcome is reported through
 * in-process broadcasts. Every step records a PlaylistStatus both in a field and in shared
 * preferences through setStatus, so other components can check progress with readStatus and its
 * helpers even when the service is not running. Loading and expanding both put their result into
 * the static currentPlaylist, which later expand and save requests read as their input, so a load
 * or setCurrentPlaylist must come first. Cancel requests are handled as soon as they arrive in
 * onStartCommand, which flags the active loader or builder; the worker checks those flags after
 * each step.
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

/**
 * An {@link IntentService} subclass for managing playlists in the background via start commands
 * passed using {@link Intent}s.
 */
public class Audio454000_PlaylistManager extends android.app.IntentService {
    /**
     * Static, so the playlist outlives each service instance and is shared with the static getters
     * and setters below.
     */
    private static Playlist currentPlaylist;
    /**
     * Updated only through setStatus, and read by broadcastError and the not-loaded broadcast, so
     * the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever loader ran last, whether for loading or for saving, so that onStartCommand
     * and onDestroy on the main thread can flag it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel request and read by the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio454000_PlaylistManager() {
        super("Audio454000_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process, so receivers must register with
        // LocalBroadcastManager to see any of the results.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone and the file
        // write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent is delivered, not after the queued
            // work, so a load or expand already in progress sees the flags at its next check.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a saved file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first and overrides any status loadPlaylist set, so
                    // a cancelled load always reports CANCELLED_LOADING together with the
                    // filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist already gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file from
                            // a missing one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local variable, so a concurrent setCurrentPlaylist does not
                // change the input partway through the expand.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // passed to addTracks in the same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel that arrives before building starts returns early, without creating
                    // a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field so that a cancel request can
                            // reach it while addTracks or build is running. The new playlist keeps
                            // the source's id and title, and author, link, description and image
                            // are copied over next.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked before the success case, so a cancelled builder is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passed the expanded playlist; currentPlaylist is switched to it just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work starts, so onDestroy will not flag the loader that
                // savePlaylist creates.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filename The name of a file to load
     * @return A {@link Playlist}, or {@code null} if none could be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns the playlist only when the file loads and is fresh. On every other path it
        // returns null, with the reason left in status; when the loader is cancelled, the status
        // is left for the caller to set.
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel request can flag this loader while load
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
	                final long ageMillis = now - loader.savedTimeMillis;
	                // A negative age means the save time lies in the future, and that is treated
	                // as stale as well. Example: maxAgeMillis 86400000 and a save 90000000 ms
	                // earlier gives age 90000000, which is stale. With maxAgeMillis 0 or below,
	                // every file counts as fresh.
	                if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	                    setStatus(PlaylistStatus.STALE);
	                    return null;
	                } else {
		                // AudioService is told about the loaded playlist here, before
		                // onHandleIntent stores it in currentPlaylist and broadcasts.
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
	                }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (IOException e) {
                // A missing file is reported as NOT_FOUND, so callers can tell it apart from a
                // read error, which becomes ERROR_LOADING.
                if (e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, such as a save requested before any load, or a null or empty filename
        // fails without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist writes it out. It replaces the field, so a later
            // cancel request flags this save loader instead of the last load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is recorded and the broadcast sent only after save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status is always included so that receivers learn which stage failed. The filename
        // and playlist id are added only when they are non-null, so a receiver must treat both as
        // optional.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the playlist status pref.
     */
    private void setStatus( final PlaylistStatus newStatus ) {
        status = newStatus;
        // commit writes the value synchronously on the worker thread, so readStatus called right
        // after this returns sees the new value.
        final SharedPreferences currPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (currPrefs != null) {
            SharedPreferences.Editor prefsEditor = currPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns a prefix for defining readable string constants.
     */
    public static String getActionPrefix() {
        // Returns the same string as _PREFIX. The EXTRA_* keys use their own, different prefix, so
        // they cannot be built from this value.
        return "com.jalvomex.nadadering.pubgoffline.Audio454000.PlaylistManager.";
    }


    /* Constant definitions for triggering the service, and receiving broadcasts from it: */

    /** Prefix for action and broadcast constants. */
    public static final String _PREFIX = "com.jalvomex.nadadering.pubgoffline.Audio454000.PlaylistManager.";
    /** Name for shared preferences. */
    public static final String SHARED_PREFS_NAME = "com.jalvomex.nadadering.pubgoffline.Audio454000.PlaylistManager";
    /** Pref key for playlist status. */
    public static final String PREF_STATUS = "STATUS";

    /** Start command actions: load, expand (generate), save, cancel */
    public static final String ACTION_LOAD = _PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = _PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = _PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = _PREFIX + "action.CANCEL";

    /** Start command extras */
    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Maximum age of a saved playlist before it is treated as stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Status report extras */
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID";

    /** Broadcast results */
    public static final String BROADCAST_PLAYLIST_LOADED = _PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = _PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = _PREFIX + "broadcast.ERROR";

    /**
     * Creates an intent for triggering a playlist load
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so a load started with this intent accepts
        // a saved file of any age.
        final Intent cmd = new Intent(ACTION_LOAD, null, context, Audio454000_PlaylistManager.class);
        cmd.putExtra(EXTRA_FILENAME, filename);
        cmd.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return cmd;
    }


    /* State queries: */

    /**
     * Returns the last-set PlaylistStatus from shared preferences.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        // Returns UNKNOWN when no status has ever been stored. Stored values come from name() in
        // setStatus, so valueOf maps them back to the same constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns true if the status is EXPANDING.
     */
    static boolean isExpanding( ContextWrapper context ) {
        // Reads shared preferences instead of the field, so it answers even when no service
        // instance exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        // The status is read once, so both comparisons check the same value.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        // Also true while an expand runs, because an expand may be followed by a save of its
        // result.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /* Static convenience methods: */

    /**
     * Returns the most-recently loaded playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        // The value may be null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

}
