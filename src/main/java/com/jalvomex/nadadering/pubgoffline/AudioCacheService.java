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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio download and storage manager
 *
 */

public class AudioCacheService extends Service implements CacheApi {

	//
	// Caches kept across the Service's lifetime, keyed by filename
	//

	
	private static Map<String, AudioCacheMap> caches;

	
	
	// Current AudioCache - the only one that is active on receiving download broadcasts
	// Empty string if there is no AudioCache
	private String currentFilename = "";
	
	// New AudioCache that will be loaded in after the current cache saves
	private String nextFilename = "";
	
	// Filename for cache currently being loaded
	private String loadingFilename;
	
	// Deleted listener for AudioCacheMap
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
	
		@Override
		public final void onDeleted(String fromUri, String path, boolean successfullyDeleted) {
			// A failed delete reported by the map is sent as an error with the path formatted into
			// the message.
			if(successfullyDeleted) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastFileError(fromUri, getString(R.string.unable_to_delete_file,path));
			}
		}
	};
	
	// Cache map containing summary (status) data for all downloaded files
	AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
	
	// Cache currently being saved
	private String savingFilename;
	
	// Time of last cache change
	private long lastChangeTime;
	
	// Time of last cache save
	private long lastSaveTime;
	
	// Time the running save started
	private long saveStartTime;
	
	// Notification state
	private NotificationManager notificationManager;
	private int pendingOperations;
	private Set<String> pendingUrls;

	// Progress notification builder. Use null if notification not yet built.
	private NotificationCompat.Builder notificationBuilder;
	
	// Listener for status changes - broadcasts current status when it changes
	private StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(String fileKey, CacheItem.CacheState status) {
			
			// Update last change time
			lastChangeTime = System.currentTimeMillis();
			
			// Send broadcast containing status string
			broadcastManager.sendBroadcast( new Intent()
									.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.STATUS_CHANGE")
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra("com.jalvomex.nadadering.pubgoffline.extra.STATUS", status.name())
									.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILE", fileKey));
			
			// handle additional listeners
			if(externalListener!=null) {
				// The external listener runs after the local broadcast, on the same call.
				externalListener.onStatusChanged(fileKey, status);
			}
		}	
	};
	
	// Broadcast manager holder
	LocalBroadcastManager broadcastManager;
	
	// Save and load broadcast receivers
	private FileDownloaderReceiver downloaderReceiver					= null;	
	private AudioCacheSaverReceiver saverReceiver						= null;
	private AudioCacheLoaderReceiver loaderReceiver						= null;
	private AudioCacheUpdaterReceiver updaterReceiver					= null;
	
	// External listener
	private StatusListener externalListener;
	
	// Sets status of CacheItem in currently active AudioCacheMap
	public final void setStatus(String itemKey, CacheItem.CacheState status) {
		if(cache!=null) {
			cache.setStatus(itemKey, status);
		}
	}
	
	// Set progress of CacheItem in currently active AudioCacheMap
	public final void setProgress(String itemKey, int percentDone) {
		if(cache!=null) {
			cache.setProgress(itemKey, percentDone);
		}
	}
	
	// Sets downloaded state of CacheItem in currently active AudioCacheMap
	public final void setDownloaded(String fromUri, boolean isDownloaded) {
		if(cache!=null) {
			cache.setDownloaded(fromUri, isDownloaded);
		}
	}
	
	// Sets the file being managed by the cache
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			// If we already have a cache...
			if (cache != null) {
				// If new filename is same as current cache...
				if (filename.equals(currentFilename)) {
					// Don't do anything
					return;
				}
				
				// Without a current file, switch directly and match download statuses
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				
				// Save current cache
				putCache(currentFilename, cache);
				saveCache(currentFilename);
			}
			
			// Look for cache - create new one if it does not exist
			switchCache(filename, false);
		}
	}

	// Save the current cache under the indicated filename
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}
	
	// Start saver task
	private void startSaver(String filename, AudioCacheMap cache) {

		// Ignore invalid requests and a save already running for this filename
		if(filename==null || filename.length()==0 || cache==null || filename.equals(savingFilename)) {
			return;
		}
		
		// Start saver
		Intent saveIntent = new Intent(this,AudioCacheSaver.class);
		// The map is published in the static store before the saver starts. AudioCacheSaver
		// receives only the filename, so it must find the map there.
		putCache(filename, cache);
		saveIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}

	// Switch to indicated audio cache bucket
	private void switchCache(String filename, boolean matchDownloadStatuses) {
	
		// Load the cache - if it does not exist then start a load task
		AudioCacheMap switchCache = getCache(filename);
		if (switchCache == null) {
			
			// Create a new cache and replace the pointer - it will not be matched with in-progress downloads
			cache = new AudioCacheMap(mapDeleteListener);
			
			// Add new cache to storage
			cache.statusListener = statusListener;
			putCache(filename, cache);
			
			// Start a loader if a load is not running
			startLoader(filename);
				
		} else {
			
			// Replace the existing listeners on the cache
			switchCache.deleteListener = mapDeleteListener;
			switchCache.statusListener = statusListener;
			
			// If requested, match state of cached items with the previous cache to prevent download duplication
			if(matchDownloadStatuses && cache != null) {
				// Merging a map into itself is skipped. The reload path can find the same instance
				// that is already active.
				if(switchCache != cache) {
					switchCache.mergeFrom(cache);
				}
			}
			
			// Replace the cache
			cache = switchCache;
		}
		
		// Record the current filename
		currentFilename = filename;
	
	}

	
	// Return true if the cache has been changed since the last save
	private boolean hasUnsavedChanges() {
		// Change time is set by status callbacks and merges. Save time is set only when a SAVED
		// reply arrives, to the time that save started, so a save still running, and a change
		// made while it ran, count as unsaved.
		return lastChangeTime>lastSaveTime;
	}
	
	/**
	 * Static store of every AudioCacheMap, keyed by cache filename. It is created lazily here and
	 * outlives any single service instance. A null cache removes the entry, so callers can evict
	 * with putCache(name, null).
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		
		// If we have no filename, forget about it
		if (filename == null || filename.length() <= 0) {
			return;
		}
		
		// If storage does not exist, create it
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		
		// If we have storage but no cache, remove the cache
		if (caches != null) {
			if (cache != null) {
				caches.put(filename, cache);
			} else {
				caches.remove(filename);
			}
		}
	}
	
	public static AudioCacheMap getCache(String filename) {
		
		// If we have no filename, or have no cache storage, we obviously can't retrieve a cache
		if (filename == null || filename.length() <= 0 || caches == null) {
			return null;
		}
		
		// Return the cache - this may be null
		return caches.get(filename);
	}
	
	// Save cache now if it has changed since last save
	private void saveCacheIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	// Mark an audio cache as 'not found' during merge and delete operations - this prevents
	// further attempts to merge these caches.
    private static void markNotFound(Context context, String filename) {
    	if (filename != null && filename.length() > 0) {
    		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor prefsEditor = prefs.edit();
    			if (prefsEditor != null) {
    				prefsEditor.putBoolean("notfound_" + filename, true);
   					prefsEditor.apply();
    			}
    		}
    	}
    }

	//
	// Service lifecycle
	//
	
	@Override
	public void onCreate() {
		
		// Initialize base class
		super.onCreate();

		// Create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
    	
	    // Get the notification manager
    	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	       
	    // On Android 8.0 and later, create a notification channel for audio cache
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        
			// Create the audio cache notification channel
			NotificationChannel audioCacheChannel = 
					new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
			// Download progress is kept off the lock screen, with no badge, lights or vibration,
			// on the low-importance channel.
			audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheChannel.setShowBadge(false);
			audioCacheChannel.enableLights(false);
			audioCacheChannel.enableVibration(false);

			notificationManager.createNotificationChannel(audioCacheChannel);
		}

		// If cache does not exist, or it currently contains the 'empty' instance, create a new instance
      	if(cache==null || cache==AudioCacheMap.EMPTY) {
      		cache = new AudioCacheMap(mapDeleteListener);
    	}

		// Listen for status changes as well
		cache.statusListener = statusListener;
	
		if(downloaderReceiver==null) {
			
			// Listen to download responses
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver==null) {
			
			// Listen to saver responses
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null) {
				broadcastManager.registerReceiver(saverReceiver,	filter);
				
				// Resets the saving and loading markers whenever receivers are registered. Replies
				// for work started before that point no longer match.
				savingFilename = "";
			}
			
		}
		
		if(loaderReceiver==null) {
			
			// Listen to loader responses
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null) {
				broadcastManager.registerReceiver(loaderReceiver,	filter);
				
				loadingFilename = "";
			}
			
		}
		
		if(updaterReceiver==null) {
			
			// Listen to updater responses
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null) {
				broadcastManager.registerReceiver(updaterReceiver,	filter);
			}
			
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override 
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onDestroy() {
		
		if(downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			savingFilename = "";
		}
		
		if(loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loadingFilename = "";
		}
		
		if(updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save changes at last possible moment
		saveCacheIfChanged();
		
		// Let cache go, and the maps kept in the static store
		if(caches!=null) {
			for(AudioCacheMap storedCache : caches.values()) {
				storedCache.statusListener = null;
				storedCache.deleteListener = null;
			}
		}
		if(cache!=null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		
		// Destroy base class
		super.onDestroy();
	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handle intents
		String action = intent.getAction();
		if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.START")) {
			// Nothing to do
		} else if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.SAVE_CACHE")) {
			
			// Determine filename
			String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
			// An empty or missing FILENAME extra falls back to the current cache file. With
			// neither, startSaver ignores the request.
			if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}
			
			// Save if we should
			if(!intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.LOAD_CACHE")) {
			
			// Determine filename
			String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
			if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
				filename = currentFilename;
			}

			// Load the filename
			startLoader(filename);
			
		} else if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.SET_ITEM")) {
   			// Nothing to do
		} else if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD")) {
			
			// Get the input URL, which also serves as the cache key
			String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT");
			
			// Enqueue the download
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

		} else if(action.equals("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DELETE")) {

			// Get the input URL, which also serves as the cache key
			String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
			deleteCachedFile(fromUri);
			
		}
		
		// Job is done until next command is processed
		return Service.START_NOT_STICKY;
	}
	
	//
	// Merge and delete another audio cache. This merges a cache whose file name is not the currently active cache and deletes the associated file
	//
    public final void startMergeAndDelete(String filename) {
    	
    	// Only proceed if the filename is valid 
        if (filename.length() > 0) {
    	
	        // Skip caches flagged as not found before and the current cache
	        boolean previouslyNotFound = false;
	        if (filename.length() > 0) {
	    		SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
	    		if (prefs != null) {
	    			previouslyNotFound = prefs.getBoolean("notfound_" + filename, false);
	    		}
	        }
	        
	        // Load cache if not previously flagged as "not found" and if it is not the current cache
	        if (!previouslyNotFound && !filename.equals(currentFilename)) {
	        	 
        	    // Start the loader
			    Intent loadIntent = new Intent(this,AudioCacheLoader.class);
			    loadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME", filename);
			    loadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.MERGE_AND_DELETE", true);
			    startService(loadIntent);

            }
	        
        }
        
    }

	// Deletes the cached file for the indicated URI and marks it as not downloaded
	public final boolean deleteCachedFile(final String fromUri) {
		
		// If the cache is bad, or no URI was provided, we can't delete anything
		if( cache==null || fromUri==null || fromUri.length()==0 ) {
			return false;
		}
		
	    // Only proceed if the policy allows using the cache
	    if (!CachePolicy.canUseCache()) {
	    	return false;
	    }
	    
	    // Return false if we don't have it
	    if( !cache.isCached(fromUri) ) {
			return false;
		}
		
		// Determine the path to the file
		final String path = cache.getPath(fromUri);
		
		// Delete the file if we have a valid path
		if(path!=null && path.length()>0) {
			
			// If nothing to delete, return immediately without calling back listener, but do update state
			if(!new File(path).exists()) {
				cache.setDownloaded(fromUri,false);
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
			} else {
				// Create a file delete task and set the result listener
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultListener() {
	
					@Override
					public final void onResult(boolean wasDeleted) {
						
						// If successful...
						if(wasDeleted) {
							
							// Record file as not downloaded
							cache.setDownloaded(fromUri,false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
							
							// Notify listeners file was deleted
							broadcastDeleted(fromUri,path);
							
							// On success it returns before the error broadcast. A failed delete
							// leaves the item marked as downloaded.
							return;
						}
						
						// Notify listeners file was not deleted
						broadcastFileError(fromUri,getString(R.string.unable_to_delete_file,path));
					}
	
				});
				
				// Execute the delete task
				deleteTask.execute(path);
			}
		
		}

		// If we got here, the procedure was launched
		return true;
	}
	
	// Cancel the download of the indicated URl
	public final void cancelDownload(String fromUri) {
		
		// Determine if item is queued or downloading
		if(cache!=null && fromUri!=null && fromUri.length()>0) {
			CacheItem.CacheState state = cache.getStatus(fromUri);
			// A cancel is sent only for items this map shows as QUEUED or DOWNLOADING. The
			// CANCELLED broadcast later lowers the counter.
			if(state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING) {
				startService(new Intent("com.jalvomex.nadadering.pubgoffline.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI",fromUri)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TIMESTAMP", System.currentTimeMillis())
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME", currentFilename));
			}
		}
	}
	
	// Start downloading the indicated URL, but do not launch an intent or overwrite
	public final boolean startDownload(String fromUri) {
		return enqueueDownload(fromUri,false,false,null);
	}
	
	//
	// Return cache item associated with indicated key. 
	//
	public final CacheItem getCacheItem(String fileKey) {
		if(cache!=null) {
			return cache.getItem(fileKey);
		} else {
			return CacheItem.empty();
		}
	}
	
	//
	// Indicate if cache is currently tracking the item
	//
	public final boolean isTracked(String fileKey) {
		if(cache!=null) {
			return cache.isTracked(fileKey);
		} else {
			return false;
		}
	}
	
	//
	// Indicate if the item is cached
	//
	public final boolean isCached(String fileKey) {
		if(cache!=null) {
			return cache.isCached(fileKey);
		} else {
			return false;
		}
	}
	
	public final String getFilePath(String fileKey) {
		if(cache!=null) {
			return cache.getPath(fileKey);
		} else {
			return "";
		}
	}
	
	// Full path of a file in the cache directory
	public final String getCachePath(String fileName) {
		if(cache!=null) {
			return new File(cache.getDirectory(), fileName).getAbsolutePath();
		} else {
			return "";
		}
	}
	
	//
	// Handler that runs on Service thread and updates state of manager based on broadcasts from the File downloader
	//
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action==null) {
				return;
			}
			
			// Flag to indicate the broadcast is for the current cache
			String eventCacheFilename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME");
			// Broadcasts carry the cache filename the download was started for. Events for another
			// cache still update the active map when it tracks the URI, and are ignored otherwise.
			boolean forCurrentFile = eventCacheFilename!=null && eventCacheFilename.equals(currentFilename);
			
			if("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				// Update the cache to indicate that the indicated URL is downloading
				String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0) {
					
					// If we're not for the current cache, and the item is not currently tracked, don't count the download
					if(!forCurrentFile && !cache.isTracked(fromUri)) {
						return;
					}
					
					String toPath = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH");

					// Update cache download status
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					
					// Count as active operation
					addPending(fromUri);
					
					// Send broadcast that indicates we started downloading
					broadcastManager.sendBroadcast( new Intent()
											.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.DOWNLOADING")
											.addCategory(Intent.CATEGORY_DEFAULT)
											.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI",fromUri)
											.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH",toPath));
										
				} else {
					return;
				}
			}
			
			if("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				// If we do not have a proper URL...
				String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
				if(fromUri==null || fromUri.length()==0) {
					return;
				} else if(!forCurrentFile && !cache.isTracked(fromUri)) {
					// If we did not initiate the download, and we don't track it, don't worry about file
				} else {
				
					// Get the file path
					String toPath = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH");

					// Mark file as downloaded
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
					
					// Open if necessary
					boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY",false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT");
						if(autoplayIntent!=null) {
							try { 
								autoplayIntent.send(); 
							} catch(PendingIntent.CanceledException e) { 
								// Give up
							}
						}
					}			
					
					// If we initiated operation, count as pending complete
					boolean operationPending = forCurrentFile || isPending(fromUri);
						
					// Stop tracking this download operation and call listeners
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					
					// Manage known operations
					if(operationPending) {
						// pendingOperations is clamped at zero because completions can arrive for
						// operations that were never counted. When it reaches zero, unsaved
						// changes are saved and the foreground notification is removed.
						if( --pendingOperations <=0 ) {
							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);
						}
					}
					

				}
				
				// Let the updater record the download in the cache it was started for
				if(!forCurrentFile) {
					
					// Determine the path to file
					String cacheFilename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME");
					String toPath = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH");
					
					// Only update non-empty caches and paths 
					if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
						
						// Call into the updater to record the item as downloaded
		    			Intent updateIntent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
		    								 				null, getApplicationContext(), AudioCacheUpdater.class);
		    			
		    			// Add extras from the originating intent
		    			if(intent!=null) {
		    				// Copies every extra of the downloader broadcast, including AUTOPLAY
		    				// and AUTOPLAY_INTENT. The explicit extras below then override the
		    				// matching keys.
		    				updateIntent.putExtras(intent.getExtras());
		    			}
		    		
		    			// Add this cache's file name, file path and URI to extras, so they can be marked as downloaded in other caches
		    			updateIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		    			updateIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.KEY", fromUri);
		    			updateIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PATH", toPath);
		    			
		    			// Launch the updater
		    			ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
    			
			} else if("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				// Update the progress notification
				String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0) {
					
					// If we're not for the current cache, and the item is not currently tracked, don't count the download
					if(!forCurrentFile && !cache.isTracked(fromUri)) {
						return;
					}
					
					long bytesDownloaded = intent.getLongExtra("com.jalvomex.nadadering.pubgoffline.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.jalvomex.nadadering.pubgoffline.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH");
	
					String downloadTitle = "";
					if(toPath!=null) {
						downloadTitle = toPath;
						// Keeps only the last path segment as the title. For example
						// "/a/b/song.mp3" gives "song.mp3". A backslash is tried only when no
						// forward slash exists.
						int startPoint = downloadTitle.lastIndexOf('/');
						if(startPoint<0) {
							startPoint = downloadTitle.lastIndexOf('\\');
						}
						if(startPoint>=0) {
							downloadTitle = downloadTitle.substring(startPoint+1);
						}
					}
					
					Notification downloadNotification = getNotificationBuilder()
							.setContentText(downloadTitle)
							.setProgress((int)bytesTotal, (int)bytesDownloaded, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification,downloadNotification);
				}
			} else if("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0) {

					// If we're not for the current cache, and the item is not currently tracked, don't count the download
					if(!forCurrentFile && !cache.isTracked(fromUri)) {
						return;
					}
					
					// Mark file as cancelled
					cache.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
					
					// Remove from known operations and stop service if we're done
					if(forCurrentFile || isPending(fromUri)) {
						removePending(fromUri);
						if( --pendingOperations <=0 ) {

							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);

						}
					}
				}
			} else if("com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.ERROR".equals(action)) {

				// Without a URI we can't update the cache
				String fromUri = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI");
				if(fromUri!=null && fromUri.length()>0) {
					
					// If we're not for the current cache, and the item is not currently tracked, don't count the download
					if(!forCurrentFile && !cache.isTracked(fromUri)) {
						return;
					}
					
					// Mark file as failed
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errMesg = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE");
					if(errMesg!=null && errMesg.length()>0) {
						broadcastManager.sendBroadcast( new Intent()
												.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.ERROR")
												.addCategory(Intent.CATEGORY_DEFAULT)
												.putExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE", errMesg).putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILE", fromUri));
					} else {
						broadcastError();
					}
					
					// Remove from known operations and stop service if we're done
					if(forCurrentFile || isPending(fromUri)) {
						removePending(fromUri);
						if( --pendingOperations <=0 ) {
							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);

						}
					}
				
				}
			}
			
		}

	}
	
	//
	// Handler that runs on Service thread and updates state of manager based on broadcasts from the AudioCacheSaver
	//
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Check args
			String action = intent.getAction();
			if(action==null) {
				return;
			}
			
			if("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				// Only the reply for the save started last is acted on. Replies for other
				// filenames are ignored, and savingFilename stays set until its own reply arrives.
				if(filename!=null && filename.equals(savingFilename)) {
					
					// Update save status: changes made while it ran are not in the file
					lastSaveTime = saveStartTime;
					
					// Send broadcast that indicates the cache was saved
					broadcastManager.sendBroadcast( new Intent()
											.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.SAVED")
											.addCategory(Intent.CATEGORY_DEFAULT)
											.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME",filename));

					// Indicate we're not saving anything
					savingFilename = "";
					
					// Load new cache if it's waiting to be loaded
					if(nextFilename!=null && nextFilename.length()>0) {
						startLoader(nextFilename);
						nextFilename = "";
					}
					
				}
			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					
					// Broadcast cancellation
					broadcastCancelled(filename);
					
					// Indicate we're not saving anything
					savingFilename = "";
				
					// Load new cache if it's waiting to be loaded
					if(nextFilename!=null && nextFilename.length()>0) {
						startLoader(nextFilename);
						nextFilename = "";
					}
					
				}

			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename)) {
					
					// Broadcast error
					broadcastError();
					
					// Indicate we're not saving anything
					savingFilename = "";
					
					// Load new cache if it's waiting to be loaded
					if(nextFilename!=null && nextFilename.length()>0) {
						startLoader(nextFilename);
						nextFilename = "";
					}
					
				}				
			}
			
		}
		
	}
	
	//
	// Handler that runs on Service thread and updates state of manager based on broadcasts from the AudioCacheLoader
	//
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Check args
			String action = intent.getAction();
			if(action==null) {
				return;
			}
			
			if("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				if(filename!=null && filename.length()>0) {

					// Indicate if this was a merge and delete load
					boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.MERGE_AND_DELETE", false);
		            if (mergeAndDelete) {
		            	
		        		// Indicate whether the loaded cache was merged
		        		boolean loadSuccess = false;
		            	
						// Merge the loaded cache unless it is the current cache
		        		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
		        			
		        			// Grab the cache for the loaded file
		        			AudioCacheMap mergeCache = getCache(filename);

		        			if (mergeCache != null) {
		        				
		        				if (mergeCache != null) {

		        					// Replace the existing listeners on the cache
		        					mergeCache.deleteListener = mapDeleteListener;
		        					mergeCache.statusListener = statusListener;
		        					
		        					// Match state of cached items with the current cache to prevent download duplication
		        					if(mergeCache != cache && cache != null) {
		        						// State from the active map is copied into the loaded map.
		        						// The loaded map then becomes active under
		        						// currentFilename, and its file on disk is removed.
		        						mergeCache.mergeFrom(cache);
		        					}
		        					
		        					// Replace the cache and update it in cache storage
		        					cache = mergeCache;
		        					putCache(currentFilename, cache);
		        			        
		        				}
		        				
		        				// Delete the merged cache file without waiting for the result
		        				File filePath = getFileStreamPath(filename);
		        				String filePathText = filePath.getAbsolutePath();
		        				if(filePath.exists()) {
		        					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultListener() {
		        						@Override
		        						public void onResult(boolean wasDeleted) {}
		    		                });
		    		    			deleteTask.execute(filePathText); 
		        				}
		        				
		        				// Flag the cache so later merge attempts skip it
		        		        markNotFound(AudioCacheService.this, filename);
		        		        
		        		        // Remove cache from storage
		        				if (filename != null && filename.length() > 0) {
		        			        if (caches != null) {
		        		        	    caches.remove(filename);
		        		            }
		        	            }
		        		        
	        					// Indicate we successfully merged the cache
	        					loadSuccess = true;
		        				
		        			}	

		        		}
	    	
		        		// If we successfully merged the cache...
		        		if (loadSuccess) {
		        			
		                	// Update last change time
		                	lastChangeTime = System.currentTimeMillis();
        			
		                	// Broadcast that the cache was loaded
		                	broadcastLoaded( filename);
		                	
		        		}
		        		
		            } else {
		            	
		            	// Ensure the loaded filename matches the current cache
		            	if (filename.equals(currentFilename)) {
				
		            		// Switch to the newly loaded cache, matching download statuses
		            		switchCache(filename, true);
	            		
		            		// Clear the next filename if it was loaded
		            		if(filename.equals(nextFilename)) {
		            			nextFilename = "";
		            		}
		                	
		            		// Update last change time
		                	lastChangeTime = System.currentTimeMillis();
            			
		                	// Broadcast that the cache was loaded
		                	broadcastLoaded( filename);
	    			
		            		// Loader is done
		            		loadingFilename = "";

		            	}
		            }
		            
				}
			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				if(filename!=null && filename.equals(loadingFilename)) {
					
					// Broadcast cancellation
					broadcastCancelled(filename);
					
					// Loader is no longer loading
					loadingFilename = "";
				}
			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				
				String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				
			    // For a merge and delete load, mark the file as not found
		    	boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.MERGE_AND_DELETE", false);
		    		
		        // For merge-and-delete, a missing file is recorded so it is not retried. Plain
		        // loads report an error only if they are the load currently running.
		        if (mergeAndDelete) {
		            	
		            // Mark that a file for the given cache had not been found
		        	markNotFound(AudioCacheService.this, filename);
				        
		        } else {
		            	
		        	// Not merge and delete operation; Broadcast error message
					if(filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
					
						// Loader is no longer loading
						loadingFilename = "";
					}		        
		        }

			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
		    	String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.MERGE_AND_DELETE", false);
					
				// Errors of merge and delete loads are ignored
		        if (!mergeAndDelete) {
		    		
		        	// Not merge and delete operation - broadcast error message
		    		if(filename!=null && filename.equals(loadingFilename)) {
					
		    			// Broadcast error message
		    			broadcastError();
					
		    			// Loader is no longer loading
		    			loadingFilename = "";		    			
		    		}
		        }

			}
			
		}
		
	}
	
	//
	// Handler that runs on Service thread and updates state of manager based on broadcasts from the AudioCacheUpdater
	//
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Determine the intent action
			String action = intent.getAction();
			if(action==null) {
				return;
			}
			
			if("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				
				String key = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.KEY");
				if(key!=null && key.length()>0) {
				
					String path = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.PATH");

					// Open if necessary
					boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY",false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT");
						if(autoplayIntent!=null) {
							try { 
								autoplayIntent.send(); 
							} catch(PendingIntent.CanceledException e) { 
								// Give up
							}
						}
					}			
					
					// If we initiated operation, count as pending complete
					boolean operationPending = isPending(key);
						
					// Only a counted operation lowers the counter. The downloaded broadcast is
					// sent on both branches, so listeners hear of updater saves even for
					// operations started elsewhere.
					if (operationPending) {
						
						// Stop tracking this download operation
						removePending(key);
						
						// Broadcast the "we downloaded successfully" message
						broadcastDownloaded(key, path);
					
						if( --pendingOperations <=0 ) {
							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);
						}
						
					} else {
						
						// Broadcast the "we downloaded successfully" message
						broadcastDownloaded(key, path);
					}
					
				}

            } else if("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				
				String key = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.KEY");
				if(key!=null && key.length()>0) {

					if(isPending(key)) {
						
						// Stop tracking this download operation
						removePending(key);
						
						if( --pendingOperations <=0 ) {
							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);
						}
						
					}
					
				}
			} else if("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				
				String key = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.KEY");
				if(key!=null && key.length()>0) {

					if(isPending(key)) {
						removePending(key);
						if( --pendingOperations <=0 ) {
							pendingOperations = 0;
							
							// Save changes at last possible moment
							saveCacheIfChanged();
							
					        // Finish "service" as foreground service
					        stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Get or create builder for download progress notification
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once and reused. Each caller overrides content text and progress
		// before build, so values from an earlier use would otherwise remain.
		if(notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
										.setContentTitle(getString(R.string.status_downloading))
										.setCategory(Notification.CATEGORY_SERVICE)
										.setSmallIcon(android.R.drawable.stat_sys_download)
										.setTicker("")
										.setOnlyAlertOnce(true)
										.setOngoing(true)
										.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	// Add url to pending operation list
	private void addPending(String fromUri) {
		if(pendingUrls==null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(fromUri);
	}
	
	// Remove url from pending operation list
	private void removePending(String fromUri) {
		if (pendingUrls != null) {
			pendingUrls.remove(fromUri);
			// The set is set back to null when it empties. isPending and addPending handle the
			// null case.
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}
	
	// Return true if url is in process of downloading
	final boolean isPending( String fromUri ) {
		// A null URI is never pending, so enqueueDownload gets past this check with a null URI.
		return pendingUrls!=null && fromUri!=null && pendingUrls.contains(fromUri);
	}

	// Enqueue download, which handles overwrite and start intent
	public final boolean enqueueDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {
		
		// A URI already in flight is reported as enqueued without touching the counter or the
		// notification. This keeps a repeated request from being counted twice.
		if (isPending(fromUri)) {
			return true;
		}
		
		// Run in the foreground while downloading
		Notification downloadNotification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter is raised and the service made foreground before the cache and URI checks
		// below. Each early return lowers it again and leaves the foreground when it reaches 0.
		++pendingOperations;
		startForeground(R.id.audio_download_notification,downloadNotification);

		// Without a cache or a URI we can't continue
		if( cache==null || fromUri==null || fromUri.length()==0) {
			if( --pendingOperations <=0 ) { pendingOperations = 0; saveCacheIfChanged(); stopForeground(true); }
			return false;
		}
		
		// If we are not overwriting and the file already exists, report it as ready
		if(!overwrite && cache.isCached(fromUri)) {
			
			// Fetch the file path
		    String path = cache.getPath(fromUri);
		    
			// isCached alone is not trusted. The file must still exist on disk, otherwise the code
			// falls through and downloads it again.
			if(new File(path).exists()) {
				
				// Tell item it is ready to play
				cache.setStatus(fromUri,CacheItem.CacheState.READY);
				
				// Send the broadcast
				broadcastManager.sendBroadcast( new Intent()
						.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.ALREADY_IN_CACHE")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", fromUri)
						.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH", path));
				
				if(autoplay && autoplayIntent!=null) { try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) { } }
				if( --pendingOperations <=0 ) { pendingOperations = 0; saveCacheIfChanged(); stopForeground(true); }
				// We are done
				return true;
			}
		}
		
		// Only proceed if the policy allows using the cache
		if(CachePolicy.canUseCache()) {
			
			// Mark file as queued download
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

			// Ensure we have the right path
			new File(cache.getDirectory()).mkdirs();
			
			// Allocate new file for item or get the current file if we already have one
			String toPath = cache.allocatePath(fromUri);
			// The allocated path is stored before the intent is built, so the TO_PATH read back
			// from the cache matches what the downloader writes.
			cache.setPath(fromUri, toPath);
			
			// Start the download - the receiver will get the results
			Intent downloadIntent = new Intent(this,FileDownloader.class);
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH",  cache.getPath(fromUri));
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.ACCEPT_HEADER",  "audio/*");
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", autoplay);
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent!=null) {
				downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			
			// The downloader is never asked to overwrite
			downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.OVERWRITE", false);
			
			// Specify what kind of files we can't deal with
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.jalvomex.nadadering.pubgoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			
			// Launch the download
			startService(downloadIntent);
		
			// Count as pending operation
			addPending(fromUri);
			return true;
		}
		
		if( --pendingOperations <=0 ) { pendingOperations = 0; saveCacheIfChanged(); stopForeground(true); }
		return false;
	}
	
	// Send file deleted intent
	final void broadcastDeleted(String fromUri, String path) {
		
		// Send broadcast that indicates we deleted successfully
		broadcastManager.sendBroadcast( new Intent()
								.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.DELETED")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI",fromUri)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH",path));
		
	}
	
	// Send file downloaded intent
	final void broadcastDownloaded(String fromUri, String path) {
		
		// Send broadcast that indicates we downloaded successfully
		broadcastManager.sendBroadcast( new Intent()
								.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.DOWNLOADED")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI",fromUri)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TO_PATH",path));
		
	}

	/**
	 * Sends the error action with an empty FILE extra and no message, for failures that carry no
	 * detail.
	 */
	final void broadcastError() {
		broadcastManager.sendBroadcast( new Intent()
								.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.ERROR")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILE",""));
	}
	
	/**
	 * Unlike broadcastError, this carries the message and puts the item key in FILE.
	 */
	final void broadcastFileError(String itemKey, String errMsg) {
		broadcastManager.sendBroadcast( new Intent()
								.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.ERROR")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE",errMsg)
								.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILE", itemKey));
	}
	
	final void broadcastCancelled(String filename) {
		broadcastManager.sendBroadcast( new Intent()
										.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.CANCELLED")
										.addCategory(Intent.CATEGORY_DEFAULT)
										.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME",filename));
	}
	
	final void broadcastLoaded(String filename) {
		broadcastManager.sendBroadcast( new Intent()
									.setAction("com.jalvomex.nadadering.pubgoffline.AudioCache.broadcast.LOADED")
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME",filename));
	}	

	final void startLoader(String filename) {

		// Asking again for the file already loading does nothing. A different filename replaces
		// loadingFilename, so replies for the earlier load no longer match.
		if(filename==null || filename.length()==0 || filename.equals(loadingFilename)) {
			return;
		}
		
		// Start a loader for the indicated filename
		Intent loadIntent = new Intent(this,AudioCacheLoader.class);
		loadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME", filename);
		loadingFilename = filename;
		
		// Start the service
		startService(loadIntent);
		
		// If we had the next filename, reset it
		if(filename.equals(nextFilename)) {
			nextFilename = "";
		}
	}
    
}
