/*
 * Declares the cache operations a screen can call on the bound service. They cover per-key status,
 * progress and downloaded flags, lookups of cache records and file paths, and starting, queuing,
 * cancelling and deleting downloads.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.PendingIntent;

/**
 * The methods of the bound AudioCacheService that the screens call.
 */
public interface CacheApi {

	void setStatus(String itemKey, CacheItem.CacheState status);

	void setProgress(String itemKey, int percentDone);

	void setDownloaded(String fromUri, boolean isDownloaded);

	void setCurrentFile(String filename);

	void startMergeAndDelete(String filename);

	boolean deleteCachedFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean startDownload(String fromUri);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	CacheItem getCacheItem(String fileKey);

	boolean isTracked(String fileKey);

	boolean isCached(String fileKey);

	String getFilePath(String fileKey);

	String getCachePath(String fileName);
}
