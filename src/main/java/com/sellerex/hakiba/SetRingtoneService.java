/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras, copy writes the file, and the copy is then inserted into MediaStore and made the
 * default. Any IOException or RuntimeException along the way ends in a single error path that
 * toasts and broadcasts ERROR. tell posts to the main looper so the toasts are shown from the main
 * thread, not the worker.
 */
package com.sellerex.hakiba;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (extra RINGTONE_TYPE,
 * a RingtoneManager type): copies it (a bundled asset under AUDIO_FOLDER, or its file in the
 * audio cache) into the shared folder for that type, registers the copy in MediaStore and sets
 * it with RingtoneManager. Tells the user with a toast and broadcasts RINGTONE_SET, or ERROR
 * with the reason in extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Shared by every extra and action name so they can't clash with other apps' keys.
	 */
	static final String PREFIX = "com.sellerex.hakiba.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to TYPE_RINGTONE. Any value that is neither TYPE_ALARM nor
		// TYPE_NOTIFICATION is treated as a ringtone for both the label and the target folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		try {
			// Both a missing item and a live stream end here, before anything is written.
			if (item == null || item.source.isLive()) {
				throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
			}
			File copy = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			// For the three known types exactly one of these flags is true, so the entry is marked
			// for only the matching kind of sound.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// getContentUriForPath picks the audio table from the copy's path. A null result means
			// the insert failed, and it is reported like any other I/O failure.
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + copy);
			}
			// A SecurityException here is a RuntimeException, so it takes the error path too.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			tell(getString(R.string.sound_set, item.title, typeName));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET)
					.putExtra(EXTRA_RINGTONE_TYPE, type));
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a null exception message into the text "null" instead of
			// throwing inside the catch.
			String reason = getString(R.string.unable_to_set_sound, typeName, String.valueOf(e.getMessage()));
			tell(reason);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
					.putExtra(EXTRA_ERROR_MESSAGE, reason));
		}
	}

	/** Copies the track into the shared folder for the type and returns the copy. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Uses the same type test as the label: alarms go to DIRECTORY_ALARMS, notifications to
		// DIRECTORY_NOTIFICATIONS and everything else to DIRECTORY_RINGTONES.
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
				? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// mkdirs' result is ignored; if the folder can't be made, opening the FileOutputStream
		// below throws instead.
		directory.mkdirs();
		// The copy is named after the last path segment of the track's url, and an existing file
		// of that name is overwritten.
		String name = Uri.parse(item.url).getLastPathSegment();
		File target = new File(directory, name);
		InputStream in;
		// Assets open relative to the assets root, under folder when one is given: url "a.mp3"
		// with folder "audio" opens "audio/a.mp3", and with a null or empty folder it opens
		// "a.mp3".
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		} else {
			// Other tracks must already be in the audio cache; this method only reads the cached
			// file.
			AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
			if (cache == null || !cache.isDownloaded(item.url)) {
				throw new IOException(getString(R.string.track_not_downloaded, item.title));
			}
			in = new FileInputStream(cache.getFilePath(item.url));
		}
		// try-with-resources closes both streams even when a read or write throws.
		try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = source.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return target;
	}

	private void tell(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
