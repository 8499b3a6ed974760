/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast carrying
 * the filename, the playlist id or the status name. Each status change is kept both in a volatile
 * field and in private shared preferences, so the static query helpers can read the last state
 * from any context. The loaded or expanded playlist is kept in a static field that expand and save
 * read, so those two only have something to work on after a load, an earlier expand or
 * setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags the loader and expander the worker is using.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453999_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";
    public static final String BROADCAST_ACTION_ERROR = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * In-memory copy of the last status written by setStatus; onDestroy checks it and
     * broadcastError copies its name into the error broadcast.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only set to true, by a cancel request; nothing here clears it, so after a cancel every later
     * load or expand handled by this instance ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is written by a successful load, a
     * successful expand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio453999_PlaylistManager() {
        super("Audio453999_PlaylistManager");
        // UNKNOWN stays in memory only until the first setStatus call writes a value to the
        // preferences.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted; a load intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the saved
     * copy passes the age check. Otherwise it returns null with status STALE, ERROR_LOADING or
     * NOT_FOUND, or with LOADING left unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeOfSavedPlaylistMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from the moment before the file is read, so the time spent
                // loading does not count toward it.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long savedPlaylistAge = timeNow - this.loader.savedTimeMillis;
                    // Example: with a one-day limit of 86,400,000 ms, a copy saved two hours
                    // earlier has age 7,200,000 and is FRESH, while one saved 25 hours earlier is
                    // STALE. A negative age, from a saved time later than now, is rejected unless
                    // the limit is 0 or less.
                    if (maxAgeOfSavedPlaylistMillis <= 0L || savedPlaylistAge >= 0L && savedPlaylistAge <= maxAgeOfSavedPlaylistMillis) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Only setStatus writes this key, and it
     * always stores an enum constant's name, so valueOf can parse it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers below read the persisted status, so they answer correctly from any component,
     * even when this service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * carrying that filename, which may be null. Success gives SAVED and a PLAYLIST_SAVED
     * broadcast with the filename. The loader field is replaced by one wrapping the playlist, so a
     * cancel or onDestroy during the save acts on this object.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each broadcast in this class goes through this manager, which relies on onCreate running
        // before any intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish. A pending or running
        // load, and a pending or running expand, are marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistToExpand = null;
        if (intent != null) {
            String action = intent.getAction();
            Intent outIntent;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the load starts, so isLoadingOrExpanding reports
                // true while it runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit defaults to one day; createLoadIntent passes
                // 0 to remove the limit.
                long maxAgeOfSavedPlaylistMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeOfSavedPlaylistMillis);
                    // The cancel checks run before the result is used, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read. An expander left cancelled
                    // by an earlier expand also counts here.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(outIntent);
                        }

                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist left behind,
                        // for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // these cases apart.
                        outIntent = new Intent();
                        outIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, this.status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; if there is none, the
                // request ends in ERROR_EXPANDING with neither a filename nor an id.
                playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistIdentifier = playlistToExpand.id;
                    // The four array resource ids default to 0 when absent, so callers must supply
                    // each one for getStringArray to find its array.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename turns saving off. A null filename is not equal to
                    // "", so the boolean extra decides, and savePlaylist then reports ERROR_SAVING
                    // for the null name.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // An earlier cancel stops the request before any resources are read, with an
                    // early return.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);


                                // The expanded playlist keeps the source playlist's id, title and
                                // descriptive fields and takes its tracks from the four parallel
                                // arrays.
                                this.expander.description = playlistToExpand.description;
                                this.expander.category = playlistToExpand.category;
                                this.expander.author = playlistToExpand.author;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being added wins over a playlist that
                    // was built anyway.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written before the optional save, so a save step then
                        // overwrites it with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service and the listeners are told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(outIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast,
                        // writing the playlist that currentPlaylist now holds.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the checks, and savePlaylist then writes SAVING again
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlistToExpand = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToExpand, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
