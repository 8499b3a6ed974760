package com.jalvomex.nadadering.pubgoffline;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface StatusListener {

	void onStatusChanged(String fileKey, CacheItem.CacheState status);
}
