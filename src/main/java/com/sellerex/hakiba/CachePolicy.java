/*
 * Decides cache use from the external storage state: reading needs storage mounted, read-only or
 * not, while writing needs it mounted writable.
 */
package com.sellerex.hakiba;

import android.os.Environment;

/** When the audio cache may be used. */
public final class CachePolicy {
	private CachePolicy() {
	}

	/** Cached files can be read: the external storage that holds them is mounted. */
	public static boolean isAutoCacheEnabled() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, because reading only needs the files to be present.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** The external storage that holds the cache is mounted writable. */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
