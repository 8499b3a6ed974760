package com.jalvomex.nadadering.pubgoffline;

/**
 * One record of the audio cache, kept per item URI: the item's state, whether a complete file is
 * cached for it, and that file.
 */
public class CacheItem {

	// Download states are written by the cache service, play states by the screens
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	// Returned for keys without a record; read only
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;

	// True when a complete file exists for the item
	public boolean cached;

	// Name of the file in the cache directory, and its absolute path
	public String fileName = "";
	public String path = "";

	// Stored position
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
