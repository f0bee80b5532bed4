/*
 * Reads tags from a URL off the UI thread: doInBackground passes the first input to readTags,
 * which calls setSource below, and onPostExecute hands the result to deliverTags.
 */
package com.sellerex.hakiba;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

	@Override
	protected TrackMetadata doInBackground(String... inputs) {
		return readTags(inputs[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		deliverTags(metadata);
	}

	public RemoteInfoTask(OnTaskCompleted listener) {
		super(listener);
	}

	public RemoteInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public RemoteInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		// The header map makes the retriever open the string as a network URL rather than a local
		// path.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
