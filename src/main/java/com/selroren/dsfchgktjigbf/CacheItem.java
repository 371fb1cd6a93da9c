package com.selroren.dsfchgktjigbf;

/**
 * One entry of the audio cache: the state of a track's offline copy, whether the copy on disk is
 * complete, the saved play position and the path of the cached file.
 */
public class CacheItem {
	
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	public CacheState state = CacheState.NONE;
	public boolean complete;
	public int progress;
	/**
	 * The path is empty rather than null for an entry with no file.
	 */
	public String path = "";
	
	/**
	 * An entry for a URI the cache does not hold: no state, no file.
	 */
	public static CacheItem empty() {
		// Each call returns a new object, so a caller may change it without affecting other
		// callers.
		return new CacheItem();
	}
}
