/*
 * Marks one URI as downloaded in a named cache map and writes that map back with
 * AudioCacheSaver.writeFile, keeping the service in the foreground meanwhile. If a map with that
 * name is registered, it is changed in place and the file is rewritten from it. Otherwise the file
 * is read, or an empty map is used when the file does not exist yet. The result broadcast carries
 * every extra of the request.
 */
package com.sellerex.hakiba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (extras KEY and PATH) in the cache-map file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and broadcasts SAVED with the request's extras, or
 * ERROR. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.sellerex.hakiba.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_PREFIX = "com.sellerex.hakiba.AudioCacheUpdater.broadcast.";
	/**
	 * Extra naming the URI whose entry is marked.
	 */
	static final String EXTRA_KEY = "com.sellerex.hakiba.extra.KEY";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the shared foreground notification before super queues the request.
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		String result = "ERROR";
		// Only the SET_DOWNLOADED action with both a file name and a key is handled; anything else
		// is answered with ERROR.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && key != null) {
			try {
				// A registered map is the live object other code reads, so the change is seen
				// without reloading the file.
				AudioCacheMap map = AudioCacheService.getCache(fileName);
				if (map == null) {
					try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
						map = AudioCacheMap.read(in);
					} catch (FileNotFoundException e) {
						// A missing file means no map has been saved yet, so the entry goes into a
						// fresh map with the default capacity.
						map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
					}
				}
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// A path already on record is kept; the request's PATH fills in only an empty one.
				if (map.getFilePath(key).isEmpty()) {
					map.setPath(key, path);
				}
				AudioCacheSaver.writeFile(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}
}
