/*
 * doInBackground fetches the status page of the stream's host and parses it with tags stripped,
 * storing the failure code in a field. onPostExecute then reports to whichever listener the task
 * was built with, and always hands a status or ShoutcastInfo.empty() to deliverStatus. url, html
 * and errorCode are written on the worker thread and read afterwards on the UI thread.
 */
package com.sellerex.hakiba;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server, http://host:port/7.html, whose body
 * is the status line, and hands it to the listener on the UI thread. A response that is not a
 * status line fails with code -1, an unreachable server with -3; the failure names the stream URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_UNREACHABLE = -3;
	/**
	 * Used for both connect and read, so a silent server fails after about ten seconds in either
	 * phase.
	 */
	private static final int TIMEOUT_MS = 10000;

	/** Told the status, or a failure with its code and the stream URL. */
	public interface TrackInfoListener {
		void onTrackInfo(ShoutcastInfo info);

		void onError(String url, int errorCode);
	}

	/** Told the page read and its status; both null when the fetch failed; isCanceled when cancelled. */
	public interface StreamInfoListener {
		void onStreamInfo(String html, ShoutcastInfo info, boolean isCanceled);
	}

	private TrackInfoListener trackInfoListener;
	private StreamInfoListener streamInfoListener;
	private String url;
	private String html;
	private int errorCode;

	public StreamInfoTask(OnTaskCompleted listener) {
		super(listener);
	}

	public StreamInfoTask(TrackInfoListener listener) {
		trackInfoListener = listener;
	}

	public StreamInfoTask(StreamInfoListener listener) {
		streamInfoListener = listener;
	}

	static String statusUrl(String streamUrl) {
		Uri uri = Uri.parse(streamUrl);
		return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(statusUrl(url)).openConnection();
			// Shoutcast servers answer 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The whole body is buffered before parsing; a read timeout is an IOException and
			// counts as unreachable.
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			// html is kept so onPostExecute can hand the raw page to a StreamInfoListener.
			html = body.toString("UTF-8");
		} catch (IOException e) {
			errorCode = ERROR_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		try {
			// Tags are stripped so a line wrapped in markup still parses. A bad numeric field
			// throws NumberFormatException, which is caught here too and gives ERROR_UNREADABLE.
			return ShoutcastInfo.parse(html.replaceAll("<[^>]*>", ""));
		} catch (IllegalArgumentException e) {
			errorCode = ERROR_UNREADABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Each constructor sets only one listener; the others stay null and are skipped.
		if (trackInfoListener != null) {
			if (info != null) {
				trackInfoListener.onTrackInfo(info);
			} else {
				trackInfoListener.onError(url, errorCode);
			}
		}
		if (streamInfoListener != null) {
			// html is withheld on failure even when the page was read, so html is null exactly
			// when info is null.
			streamInfoListener.onStreamInfo(info == null ? null : html, info, false);
		}
		deliverStatus(info == null ? ShoutcastInfo.empty() : info);
	}

	@Override
	protected void onCancelled() {
		if (streamInfoListener != null) {
			streamInfoListener.onStreamInfo(null, null, true);
		}
	}
}
