package com.selroren.dsfchgktjigbf;

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;

/**
 * Told of every change of a cache entry's state.
 */
public interface StatusListener {
	/**
	 * name is the entry's name, and state is the state it has just entered.
	 */
	void onStatusChanged(String name, CacheState state);
}
