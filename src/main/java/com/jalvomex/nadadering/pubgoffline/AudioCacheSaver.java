package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache map that AudioCacheService keeps under the given file name to that file in the
 * app's files, then replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String reply = "ERROR";
		if (map != null) {
			try {
				save(this, filename, map);
				reply = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction("com.jalvomex.nadadering.pubgoffline.AudioCacheSaver.broadcast." + reply)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME", filename));
	}

	// Writes a temporary file and renames it over the cache file; one save at a time, shared with the updater
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		synchronized (AudioCacheSaver.class) {
			File file = context.getFileStreamPath(filename);
			File tempFile = context.getFileStreamPath(filename + ".tmp");
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
			if (!tempFile.renameTo(file)) {
				throw new IOException("Unable to rename " + tempFile + " to " + file);
			}
		}
	}

	// Foreground notification on the channel AudioCacheService creates
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build();
	}
}
