/*
 * Turns a FILENAME request into a loaded map: it opens the file from the app's private storage and
 * parses it with AudioCacheMap.read. A successful parse is registered with AudioCacheService under
 * the same name before the result broadcast, so receivers of LOADED can look it up at once.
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
 * Reads the cache-map file FILENAME from internal storage, one request after the other,
 * registers the map with AudioCacheService under that name and broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR; each reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_PREFIX = "com.sellerex.hakiba.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		// A missing or empty name never touches storage and is reported as ERROR.
		if (fileName == null || fileName.isEmpty()) {
			result = "ERROR";
		} else {
			try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
				AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// MERGE_AND_DELETE defaults to false when the request lacked it, and the reply always
		// carries it so the receiver can decide what to do with the loaded map.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
				.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
						intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
	}
}
