package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the audio cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and saves that file. Replies SAVED or ERROR with the
 * request's extras, so the service gets back AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.KEY");
		String reply = "SAVED";
		try {
			// The map kept in memory is updated too, or a later save of it would undo this one
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				File file = getFileStreamPath(filename);
				map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		} catch (IOException e) {
			e.printStackTrace();
			reply = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction("com.jalvomex.nadadering.pubgoffline.AudioCacheUpdater.broadcast." + reply)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
