/*
 * Keeps decoded asset drawables in one process-wide LruCache: getDrawable serves hits and, on a
 * miss, starts the caller's ImageLoadTask, which later stores its result through put().
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** The app's memory cache of decoded asset images, keyed by asset path. */
public class ImageCache {
	private static ImageCache instance;
	private final LruCache<String, BitmapDrawable> cache;

	private ImageCache() {
		// The budget is one eighth of the maximum heap, in kilobytes, so a 64 MB heap gives 8192.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, BitmapDrawable>(maxKb) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Entry weight is in kilobytes plus one, so no entry weighs zero; a 400x400
				// ARGB_8888 bitmap of 640000 bytes weighs 625 + 1 = 626.
				return value.getBitmap().getByteCount() / 1024 + 1;
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/** The cached image, or null after starting the task that loads it into the cache. */
	public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null && task != null) {
			// An AsyncTask can be executed only once, so every call that may miss needs a new
			// task; on a hit the task is never started.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return drawable;
	}

	void put(String assetPath, BitmapDrawable drawable) {
		cache.put(assetPath, drawable);
	}
}
