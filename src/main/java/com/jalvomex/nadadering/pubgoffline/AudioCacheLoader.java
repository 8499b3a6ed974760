package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a saved audio cache file from the app's files into AudioCacheService's store of maps, then
 * replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String reply = "LOADED";
		if (!file.exists()) {
			reply = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is stored before the reply, which the service answers by taking it from the store
				AudioCacheService.putCache(filename, read(file));
			} catch (IOException e) {
				e.printStackTrace();
				reply = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction("com.jalvomex.nadadering.pubgoffline.AudioCacheLoader.broadcast." + reply)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}

	static AudioCacheMap read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return AudioCacheMap.readFrom(in);
		} finally {
			in.close();
		}
	}
}
