/*
 * The simplest tags listener; deliverTags passes it readTags' result unchanged.
 */
package com.sellerex.hakiba;

/** Told a track's tags, or null when it has none. */
public interface TrackInfoCallback {
	void onTrackMetadata(TrackMetadata metadata);
}
