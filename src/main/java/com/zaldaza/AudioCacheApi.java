/*
 * Declares the callback through which a cache map reports each status change of an item to its
 * listener.
 */
package com.zaldaza;

/**
 * What AudioCacheService offers; a bound client reaches it through ServiceBinder.getService().
 */
public interface AudioCacheApi {

	/**
	 * Told of every status change of a cached item.
	 */
	interface StatusCallback {
		void onStatusChanged(String itemKey, CacheItem.Status status);
	}
}
