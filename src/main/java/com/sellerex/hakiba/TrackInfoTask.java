/*
 * Shared plumbing for the tags and status tasks. Subclasses call readTags on the worker thread and
 * deliverTags or deliverStatus on the UI thread. Each constructor stores a single listener, so
 * only one delivery route is live per task. deliverTags also feeds the OnTaskCompleted route with
 * ShoutcastInfo.empty(), so such a listener still hears completion.
 */
package com.sellerex.hakiba;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track-info tasks. A tags task reads a track's artist, album and year with
 * MediaMetadataRetriever and hands them, on the UI thread, to the listener it was made with.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** Told a track with the title and tags found, or null when there are none; isCanceled when the task was cancelled. */
	public interface TrackInfoListener {
		void onTrackInfo(AudioItem item, boolean isCanceled);
	}

	private OnTaskCompleted onTaskCompleted;
	private TrackInfoListener trackInfoListener;
	private TrackInfoCallback trackInfoCallback;

	TrackInfoTask() {
	}

	TrackInfoTask(OnTaskCompleted listener) {
		onTaskCompleted = listener;
	}

	TrackInfoTask(TrackInfoListener listener) {
		trackInfoListener = listener;
	}

	TrackInfoTask(TrackInfoCallback callback) {
		trackInfoCallback = callback;
	}

	/** Points the retriever at a tags task's input. */
	void setSource(MediaMetadataRetriever retriever, P input) throws IOException {
	}

	/** The input's tags, or null when it has none. */
	final TrackMetadata readTags(P input) {
		// Any failure to open or read becomes null, the same as a track with no tags, and the
		// retriever is always released.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, input);
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// The title counts as a tag here, so a track with only a title still returns metadata.
			boolean none = metadata.title.isEmpty() && metadata.artist.isEmpty() && metadata.album.isEmpty()
					&& metadata.year.isEmpty();
			return none ? null : metadata;
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				// Exceptions from release are swallowed so that one thrown in finally cannot
				// replace the value already returned.
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// nothing more to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become "", so the isEmpty checks and later display never meet null.
		return value == null ? "" : value;
	}

	/** Hands a tags task's result to its listener. */
	final void deliverTags(TrackMetadata metadata) {
		if (trackInfoCallback != null) {
			trackInfoCallback.onTrackMetadata(metadata);
		}
		if (trackInfoListener != null) {
			AudioItem item = null;
			if (metadata != null) {
				// A fresh AudioItem carries only the tags; its url and description are empty.
				item = new AudioItem(metadata.title, "", "", AudioItem.Source.ASSET);
				item.artist = metadata.artist;
				item.album = metadata.album;
				item.year = metadata.year;
			}
			trackInfoListener.onTrackInfo(item, false);
		}
		deliverStatus(ShoutcastInfo.empty());
	}

	/** Hands a stream status (or ShoutcastInfo.empty()) to an OnTaskCompleted listener. */
	final void deliverStatus(ShoutcastInfo info) {
		if (onTaskCompleted != null) {
			onTaskCompleted.onTaskCompleted(info);
		}
	}

	@Override
	protected void onCancelled() {
		// Only the TrackInfoListener route learns of cancellation, with a null item and isCanceled
		// true.
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo(null, true);
		}
	}
}
