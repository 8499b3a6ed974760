package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand and save requests one at a time on a worker thread. Status
 * is kept both in a field and in shared preferences so other components can read it without
 * binding.
 */
public class Audio454001_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the loaded or expanded playlist outlives each service instance; the load and
	 * expand branches replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so every later request in this instance sees it
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.";
	}
	
	public Audio454001_PlaylistManager() {
		super("Audio454001_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it reflects the last update even when no service instance is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 turns off the staleness check, so any saved file is accepted regardless of its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454001_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Initialize result.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences p = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (p != null) {
			// Read status.
			if (p.contains(STATUS)) {
				String s = p.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}

		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Update status.
			updateStatus(PlaylistStatus.LOADING);

			// Get filename of playlist file to load.
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get max age.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			
			if (filename != null && !"".equals(filename)) {
				// Try to load playlist. If playlist doesn't exist on disk or it is too old and max age is greater than
				// zero, status is updated and null is returned.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Validate state finished in case playlist is cancelled.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Notify listeners that a playlist was loaded.
						if (playlist != null) {
							// Update current playlist.
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Notify interested parties that there is no usable playlist. Listener should check status.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
						// listeners can tell why nothing loaded.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// Set error status.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Update state.
			updateStatus(PlaylistStatus.EXPANDING);

			// Get current playlist.
			Playlist expandablePlaylist = currentPlaylist;
			if (expandablePlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get metadata.
			String playlistId = expandablePlaylist.id;
			// 0 is the default when an id is missing, and getStringArray throws
			// Resources.NotFoundException for it.
			int filesStringArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesStringArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsStringArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesStringArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename is not excluded here, but savePlaylist rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Build an expanded playlist.
			Playlist playlist;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandablePlaylist.id);
				return;
			} else {
				playlist = (expandablePlaylist != null) ? 
					buildExpandedPlaylist(expandablePlaylist, filesStringArrayResourceId, titlesStringArrayResourceId, 
					descriptionsStringArrayResourceId, trackTypesStringArrayResourceId) : null;
			}

			// Validate state in case playlist expander is cancelled.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				// Update state.
				updateStatus(PlaylistStatus.EXPANDED);

				// Pass the expanded playlist to AudioService.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Notify listeners that a playlist was expanded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before listeners are
					// notified, so they read the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Check if caller wanted expanded playlist to be saved.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Update status.
			updateStatus(PlaylistStatus.SAVING);

			// Get filename.
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever the current playlist is, which can be null and then ends in
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;

			// Save playlist.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// Receive cancel when loading or expanding to cancel operation.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued. Its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flag, startId);
	}

	/**
	 * Attempts to load a previously saved playlist file.
	 * @param filename - filename
	 * @param maxAgeMillisecs - max age of playlist file on disk
	 * @return Playlist - saved playlist, or null if it was not found, is stale, or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Initialize result.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Save load timestamp.
				long now = System.currentTimeMillis();
				
				// Attempt to load playlist from file.
				loader.load(Audio454001_PlaylistManager.this, filename);
				
				// Continue only if loader was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check if max age is greater than zero.
					if (maxAgeMillisecs > 0L) {
						// Check if playlist is too old.
						long ageMillisecs = now - loader.savedTimeMillis;
						// A negative age means a file timestamp in the future, which is treated as
						// stale as well.
						if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
							// Playlist is stale.
							updateStatus(PlaylistStatus.STALE);
							
							// Do NOT notify listeners that a playlist was loaded.
							return null;
						}
					}
					
					// Build playlist from loader.
					playlist = loader.getPlaylist(Audio454001_PlaylistManager.this);
					
					// Update status.
					updateStatus(PlaylistStatus.FRESH);
					
					// Pass loaded playlist to AudioService.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private Playlist buildExpandedPlaylist(Playlist expandablePlaylist, int filesStringArrayResourceId,
			int titlesStringArrayResourceId, int descriptionsStringArrayResourceId, int trackTypeStringArrayResourceId) {
		// Initialize result.
		Playlist playlist = null;
		
		// Create expander.
		Resources r = getResources();
		if (r != null) {
			// Create playlist expander.
			expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.title);
			if (expander != null) {
    			// Read track metadata from string array resources.
    			String[] files = r.getStringArray(filesStringArrayResourceId);
    			String[] titles = r.getStringArray(titlesStringArrayResourceId);
    			String[] descriptions = r.getStringArray(descriptionsStringArrayResourceId);
    			String[] trackTypes = r.getStringArray(trackTypeStringArrayResourceId);
    			
    			// Copy item metadata from the expandable playlist into the expander.
    			Playlist.PlaylistBuilder playlistExpander = expander;
    			// The expander gets the playlist's metadata.
    			playlistExpander.description = expandablePlaylist.description;
    			playlistExpander.author = expandablePlaylist.author;
    			playlistExpander.imageUrl = expandablePlaylist.imageUrl;
    			playlistExpander.link = expandablePlaylist.link;
    			
    			// Set items and build the expanded playlist.
    			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist to disk.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update status.
			updateStatus(PlaylistStatus.SAVING);
			
			// Save playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			// Reaching the end without returning means the playlist or filename was missing, or
			// save threw.
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio454001_PlaylistManager.this, filename);
				
				// Update status.
				updateStatus(PlaylistStatus.SAVED);
				
				// Notify listeners that playlist was saved.
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				
				// Return without updating status or broadcasting error.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Make sure listeners are notified of error.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		// Save status for broadcasting later if it is requested.
		this.status = status;
		
		// Get SharedPreferences for Preference objects.
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// Update status in shared preferences.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Update status.
				editor.putString(STATUS, status.name());
				
				// Commit changes.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Notify listeners of an error.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before this call, so callers must call updateStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Playlist load event with filename and playlist id.
	 */
	final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Playlist not loaded event.
	 */
	final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Playlist expanded event with playlist id.
	 */
	final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Playlist saved event. Includes filename.
	 */
	final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Error event with error status.
	 */
	final static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Cancel loading or expanding.
	 */
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Load playlist file with filename.
	 */
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Expand playlist with string array resources for files, titles, descriptions, and track types.
	 */
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Save playlist with filename.
	 */
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Save file to disk after expanding playlist.
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the shared preferences holding the status.
	 */
	final static String PREFS = "com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager";
	
	/**
	 * Name of shared preference for status.
	 */
	final static String STATUS = "STATUS";
	
	/**
	 * Status of playlist loading or expanding.
	 */
	final static String EXTRA_STATUS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS";
	
	/**
	 * Filename.
	 */
	final static String EXTRA_FILENAME = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME";
	
	/**
	 * Max age in millis.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Playlist id.
	 */
	final static String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Files string array resource id.
	 */
	final static String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Titles string array resource id.
	 */
	final static String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Descriptions string array resource id.
	 */
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Track types string array resource id.
	 */
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
