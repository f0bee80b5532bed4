/*
 * Groups the callbacks an audio cache makes; StatusListener receives the source URI and the
 * entry's new CacheState.
 */
package com.sellerex.hakiba;

/** What listens to an audio cache. */
public interface CacheEventListener {

	/** Told every state change of a cache entry. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}
}
