package com.selroren.dsfchgktjigbf;

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;

/**
 * The audio cache: entries keyed by track URI, and the files that hold their offline copies.
 */
public interface CacheLoader {
	CacheItem getItem(String uri);
	String getDirectory();
	boolean contains(String uri);
	/**
	 * AudioService reads true here as a possible complete copy, and still checks that the file at
	 * getFilePath exists.
	 */
	boolean isCached(String uri);
	CacheState getStatus(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String makePath(String uri);
	void setListener(StatusListener listener);
	void setProgress(String uri, int progress);
	void updateItem(String uri, int progress, CacheState status);
	void setStatus(String uri, CacheState status);
	void setPath(String uri, String path);
	void setComplete(String uri, boolean complete);
}
