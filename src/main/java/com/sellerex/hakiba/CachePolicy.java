package com.sellerex.hakiba;

import android.os.Environment;

/** When the audio cache may be used. */
public final class CachePolicy {
	private CachePolicy() {
	}

	/** The external storage that holds the cache is mounted writable. */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
