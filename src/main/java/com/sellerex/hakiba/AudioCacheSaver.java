/*
 * Saves a registered cache map to private storage on the IntentService worker thread, keeping the
 * service in the foreground while it works. writeFile and startForeground are shared with
 * AudioCacheUpdater, so both services write files the same way and show the same notification. A
 * request whose name has no registered map never touches storage and is reported as ERROR.
 */
package com.sellerex.hakiba;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in internal
 * storage, one request after the other, and broadcasts SAVED, or ERROR when no map is registered
 * or the file cannot be written. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_PREFIX = "com.sellerex.hakiba.AudioCacheSaver.broadcast.";
	/**
	 * The same notification id is used by every service that calls startForeground here, so they
	 * share one notification slot.
	 */
	static final int NOTIFICATION_ID = 0x7f0c0001;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Uses the "audio_cache" channel id, with the audio manager channel string as the title.
	 */
	static void startForeground(Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	/** Writes the map to a temporary file that then replaces the named one. */
	static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
		// The map is written in full to "<name>.tmp" first, and the named file is replaced only if
		// the rename succeeds; a failed write or rename leaves the earlier file as it was.
		String tempName = fileName + ".tmp";
		// The stream is closed by try-with-resources before the rename, so every byte is flushed
		// before the temp file takes the target's name.
		try (OutputStream out = new BufferedOutputStream(context.openFileOutput(tempName, MODE_PRIVATE))) {
			map.write(out);
		}
		File target = context.getFileStreamPath(fileName);
		if (!context.getFileStreamPath(tempName).renameTo(target)) {
			throw new IOException("Unable to write " + target);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground starts before super queues the intent, so the service is already in the
		// foreground when the worker begins.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// The result starts as ERROR, so a missing map and a failed write both end in an ERROR
		// broadcast.
		String result = "ERROR";
		if (map != null) {
			try {
				writeFile(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}
}
