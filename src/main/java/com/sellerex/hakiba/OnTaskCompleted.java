/*
 * Callback type through which a track-info task returns its ShoutcastInfo.
 */
package com.sellerex.hakiba;

/** Told a track-info task's result: the stream status, or ShoutcastInfo.empty() when there is none. */
public interface OnTaskCompleted {
	void onTaskCompleted(ShoutcastInfo result);
}
