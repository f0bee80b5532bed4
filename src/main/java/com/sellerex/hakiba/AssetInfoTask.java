/*
 * Reads a bundled track's tags off the main thread: doInBackground passes the first descriptor to
 * the base class's readTags, and onPostExecute hands the result to deliverTags on the main thread.
 * setSource is the override that points a MediaMetadataRetriever at the descriptor's byte range.
 */
package com.sellerex.hakiba;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its AssetFileDescriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... inputs) {
		return readTags(inputs[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		deliverTags(metadata);
	}

	public AssetInfoTask(OnTaskCompleted listener) {
		super(listener);
	}

	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
		// The finally block closes the descriptor whether or not setDataSource throws, so each
		// descriptor handed in is consumed by this one call.
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
}
