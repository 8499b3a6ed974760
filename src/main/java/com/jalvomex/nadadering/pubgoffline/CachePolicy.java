package com.jalvomex.nadadering.pubgoffline;

import android.os.Environment;

/**
 * Whether the offline cache may be used. Its directory is on external storage (see
 * AudioCacheMap.getDirectory), so only while that storage is mounted.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	// Cached files are usable
	public static boolean canUseCache() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Queued downloads may start: the cache directory can be written
	public static boolean isDownloadAllowed() {
		return canUseCache();
	}
}
