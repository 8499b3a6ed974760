/*
 * Runs playlist jobs on IntentService's worker thread: loading a playlist from a file, rebuilding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * request is an Intent whose action picks a branch in onHandleIntent, and each result goes out as
 * a local broadcast carrying a filename, playlist id or status name. Status is held in a volatile
 * field and also persisted to private SharedPreferences, so other components can poll it through
 * the static readStatus helpers without a running instance. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, so it can flag the loader or builder that a queued job is
 * using.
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

public class Audio454003_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError; volatile
     * so the main thread sees the latest value. Always mirrors the value last persisted under
     * STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save; kept in a field so onStartCommand and onDestroy, on the main
     * thread, can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by the EXPAND branch and never cleared, so a builder from an earlier EXPAND in this
     * instance is still seen by the cancel checks of later jobs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance: set by a successful load or expansion and
     * by setCurrentPlaylist, and read by EXPAND and SAVE instead of intent data.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent and never reset, so every LOAD or EXPAND this instance handles
     * afterwards reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio454003_PlaylistManager() {
        super("Audio454003_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService. The max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context cx, String fileName) {
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.LOAD",
                null, cx, Audio454003_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L); // never reload by default

        return intent;
    }

    /**
     * Returns null unless the file opens, the loader ends neither cancelled nor failed, and the
     * saved time passes the age check. Example: with maxAgeMillis = 86,400,000 and a playlist
     * saved 90,000,000 ms ago, age exceeds the limit, so status becomes STALE and null is
     * returned; with maxAgeMillis = 0 any age is accepted.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader per call, stored in the field before load() starts so a CANCEL arriving
        // mid-read can reach it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            long currentTimeMillis;

            // The time is taken before the read, so age is measured from the start of the request;
            // a negative age (saved time ahead of the clock) counts as stale only when a limit is
            // set.
            try {currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A cancelled open leaves the playlist null and the status unchanged, still
                // LOADING as set by the caller; a failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = currentTimeMillis - playlistLoader.savedTimeMillis;

                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent updates
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance even after the
     * service is gone. With no STATUS key yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = cw.getSharedPreferences(
                "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a shorter PlaylistManager.extra prefix.
     */
    public static String getPrefix() {
        return "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio454003_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips SAVING and goes straight to ERROR_SAVING with
     * an ERROR broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; an
     * IOException falls through to the same error tail.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist being written; with status already SAVING, onDestroy leaves this
            // loader alone so the write is not cut short.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(
                            "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                            fileName);
                    broadcaster.sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step.
     * commit() writes synchronously, so a readStatus poll sees the new value once this returns; it
     * runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * All failures share one ERROR action; receivers tell them apart by the STATUS extra, taken
     * from the field, so callers set the status first. The filename and id extras are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS",
                status.name());

        if (fileName != null) {
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                    fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other polls, reads SharedPreferences rather than the field, so it needs no
     * reference to a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);

        return curStatus == PlaylistStatus.LOADING
                || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);

        return curStatus == PlaylistStatus.SAVING
                || curStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast path can
        // rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is not cancelled, so the file write can finish; a
     * load is cancelled by setting the loader's state directly.
     */
    @Override
    public void onDestroy() {
        // Cancel loader/expander if applicable
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) { // if running or paused but not saving
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) { // if running or paused
                playlistExpander.cancel();
            }
        }

        // Called last so the cancel flags are set before IntentService stops its worker looper.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; the action selects LOAD,
     * EXPAND or SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(
                        "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit; createLoadIntent always sends
                // 0.
                long maxAge = intent.getLongExtra(
                        "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Any of the three cancel signals wins, including a cancelled builder left by
                    // an earlier EXPAND in this instance.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader
                            .isCancelled())
                            && (playlistExpander == null || !playlistExpander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent retIntent = new Intent();
                                retIntent
                                        .setAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                retIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                Audio454003_PlaylistManager.currentPlaylist = playlist;

                                retIntent
                                        .putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                                                fileName);
                                retIntent
                                        .putExtra(
                                                "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcaster.sendBroadcast(retIntent);
                            }
                        } else {
                            // A null result without cancellation goes out on PLAYLIST_NOT_LOADED,
                            // not on the ERROR action.
                            Intent retIntent = new Intent();
                            retIntent
                                    .setAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            retIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // status names the reason for a null result: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader was cancelled.
                            retIntent
                                    .putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS",
                                            status.name());
                            retIntent
                                    .putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                                            fileName);
                            broadcaster.sendBroadcast(retIntent);
                        }
                    } else {
                        // Cancellation overrides the result: a playlist that loaded, and was
                        // already passed to AudioService, is neither stored nor broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on a snapshot of the static playlist; with none set it ends at
                // ERROR_EXPANDING with no id.
                Playlist existingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String expandedFileName = null;

                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;

                    // The caller must supply all four string-array resource ids; each defaults to
                    // 0 when absent.
                    int filesId = intent.getIntExtra(
                            "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String expansionFileName = intent
                            .getStringExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off. A missing filename yields null here,
                    // the save flag is still read, and if it is true savePlaylist rejects the null
                    // name with ERROR_SAVING.
                    if (!"".equals(expansionFileName)) {
                        expandedFileName = expansionFileName;
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // A CANCEL received before this point aborts before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the old id and title, and the next lines copy
                            // description, author, image and link, so the expanded playlist keeps
                            // the same identity and metadata.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    existingPlaylist.id,
                                    existingPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = res
                                        .getStringArray(filesId);
                                String[] titles = res
                                        .getStringArray(titlesId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesId);

                                playlistExpander.description = existingPlaylist.description;
                                playlistExpander.author = existingPlaylist.author;
                                playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                playlistExpander.link = existingPlaylist.link;

                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result: a CANCEL during building reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService callback, static playlist replaced,
                        // PLAYLIST_EXPANDED broadcast, then the optional save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The callback receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            Audio454003_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else {
                        // Reached when no playlist was built and nothing was cancelled, for
                        // example when getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds; if none was loaded, expanded or set,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(
                        "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio454003_PlaylistManager.currentPlaylist,
                        fileName);
            } else if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for each start before the intent is queued, so CANCEL takes effect
     * at once on the job in progress instead of waiting its turn behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf() with no start id stops the service regardless of other pending starts,
            // and the onDestroy that follows repeats the cancellation of whatever is still
            // running.
            stopSelf();
        }

        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
