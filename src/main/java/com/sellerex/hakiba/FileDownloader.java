/*
 * Runs as a started service: onStartCommand records cancels on the main thread and queues every
 * other intent on one worker thread, which runs download() for each in arrival order. The two
 * threads share only cancelTimes, which is why it is a concurrent map. Every event goes out
 * through LocalBroadcastManager with the request's extras copied in, so receivers can tell
 * requests apart by FROM_URI and TO_PATH.
 */
package com.sellerex.hakiba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL (extra FROM_URI) over HTTP into a file (extra TO_PATH), one request after the
 * other, through a partial file that is renamed when complete. It broadcasts DOWNLOADING and
 * PROGRESS, and ends every request in exactly one DOWNLOADED, CANCELLED or ERROR broadcast, each
 * carrying the request's extras. The CANCEL action acts at once on the running or queued requests
 * for its URI made before its TIMESTAMP.
 */
public class FileDownloader extends Service {
	public static final String ACTION_CANCEL = "com.sellerex.hakiba.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PREFIX = "com.sellerex.hakiba.FileDownloader.broadcast.";
	static final String EXTRA_TIMESTAMP = "com.sellerex.hakiba.extra.TIMESTAMP";
	private static final long PROGRESS_INTERVAL_MS = 500;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Maps a URI to the time of its latest cancel; download() compares this with the request's
	 * TIMESTAMP before starting and after each buffer read.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (fromUri != null) {
				// With no TIMESTAMP the cancel takes the current time, so it covers every request
				// for that URI sent before it.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		} else {
			// One thread means a second download waits until the first ends, while a cancel,
			// handled here, is recorded at once.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown() takes no new work but lets already queued downloads run to their end.
		executor.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(String fromUri, long requestTime) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A cancel at 1000 stops a request stamped 900 or 1000 but not one stamped 1100; a request
		// without a TIMESTAMP reads 0 and is stopped by any recorded cancel for its URI.
		return cancelTime != null && cancelTime >= requestTime;
	}

	private void broadcast(String event, Intent request, Intent extras) {
		Intent intent = new Intent(BROADCAST_PREFIX + event);
		// Request extras go in first, so an event extra with the same key overrides them.
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(fromUri, requestTime)) {
			broadcast("CANCELLED", request, null);
			return;
		}
		File target = new File(toPath);
		File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.sellerex.hakiba.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Integer division keeps only the status class: 200 and 206 give 2 and pass, 304 gives
			// 3 and 404 gives 4, and both fail.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(
					"com.sellerex.hakiba.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				for (String type : unacceptable) {
					// Matching is by prefix, so a listed "text/" also rejects "text/html;
					// charset=utf-8".
					if (contentType.startsWith(type)) {
						throw new IOException("Unacceptable content type " + contentType);
					}
				}
			}
			broadcast("DOWNLOADING", request, null);
			// getContentLengthLong() gives -1 when the server sends no length, so TOTAL_BYTES may
			// be -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			File directory = target.getParentFile();
			if (directory != null) {
				directory.mkdirs();
			}
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (isCancelled(fromUri, requestTime)) {
						// The stream is closed before the partial file is deleted;
						// try-with-resources closes it again on return, and a second close does
						// nothing.
						out.close();
						partial.delete();
						broadcast("CANCELLED", request, null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first buffer always broadcasts; after that,
					// PROGRESS goes out at most every 500 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						broadcast("PROGRESS", request, new Intent()
								.putExtra("com.sellerex.hakiba.extra.PROGRESS_BYTES", done)
								.putExtra("com.sellerex.hakiba.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Data only reaches the target name by renaming a complete partial file, so the target
			// is never half written; an older file there is deleted first so the rename can take
			// its place.
			if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast("DOWNLOADED", request, null);
		} catch (IOException | RuntimeException e) {
			partial.delete();
			broadcast("ERROR", request, new Intent()
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
