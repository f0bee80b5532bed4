/*
 * Keeps per-URI cache records (file path, downloaded flag, state, playback progress, size) in
 * insertion order and caps their number by evicting the oldest. Every accessor locks the map
 * itself. setState notifies statusListener after the lock is released, and merge and write work
 * from a snapshot so only one map's lock is held at a time. write and read share one binary
 * layout: a version int, a count int, then per entry the UTF uri, UTF path, boolean downloaded,
 * UTF state name, int progress and int size.
 */
package com.sellerex.hakiba;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries keyed by source URI, at most {@code capacity} of them: the oldest entry
 * is dropped, and its file deleted, to make room. Thread safe.
 */
public class AudioCacheMap {

	/**
	 * Told about each file eviction tries to remove: the entry's URI, its path, and whether the
	 * file is now gone.
	 */
	public interface DeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean isSuccess);
	}

	/** The "no map" value; never a working map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FORMAT_VERSION = 1;
	static final String PARTIAL_SUFFIX = ".part";

	private final int capacity;
	/**
	 * LinkedHashMap in insertion order, so the first entry is always the one added longest ago;
	 * putting an existing key again does not move it.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	DeleteCallback deleteCallback;
	CacheEventListener.StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * Creates the record on first use and evicts when the cap is passed; for example, with
	 * capacity 2, touching a, b, then c drops a.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			if (items.size() > capacity) {
				evictOldest();
			}
		}
		return item;
	}

	private void evictOldest() {
		Map.Entry<String, CacheItem> oldest = items.entrySet().iterator().next();
		items.remove(oldest.getKey());
		CacheItem item = oldest.getValue();
		// Only a downloaded entry with a path has a file to delete. A file that was already
		// missing counts as deleted, because exists() is false.
		if (item.downloaded && item.filePath.length() > 0) {
			File file = new File(item.filePath);
			boolean deleted = file.delete() || !file.exists();
			if (deleteCallback != null) {
				deleteCallback.onDeleted(oldest.getKey(), item.filePath, deleted);
			}
		}
	}

	/**
	 * The listener is read once into a local and called outside the lock, so its code runs without
	 * holding this map's monitor.
	 */
	public void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			itemFor(uri).state = state;
		}
		CacheEventListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	/**
	 * An unknown URI reads as NONE, and nothing is created.
	 */
	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		itemFor(uri).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI gives "", so getPartialPath then yields just ".part".
		return item == null ? "" : item.filePath;
	}

	public String getPartialPath(String uri) {
		return getFilePath(uri) + PARTIAL_SUFFIX;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.empty() : item;
	}

	/** The app's external cache directory, where the audio files are kept. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.sellerex.hakiba/cache/audio").getAbsolutePath();
	}

	/** A new path under the directory, named after the URI's last segment. */
	public String createPath(String uri) {
		// Prefixes the URI's hashCode in hex so two URIs ending in the same file name usually map
		// to different files. For example, ".../x/song.mp3" becomes "<hex>_song.mp3", and a URI
		// with no path segment uses "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(uri.hashCode())
				+ "_" + (name == null ? "audio" : name)).getAbsolutePath();
	}

	public synchronized void setPath(String uri, String path) {
		itemFor(uri).filePath = path;
	}

	/** Sets the saved playback position. */
	public synchronized void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	/**
	 * The size is set under the lock, then setState runs separately so its listener call happens
	 * unlocked.
	 */
	public void update(String uri, int size, CacheItem.CacheState state) {
		synchronized (this) {
			itemFor(uri).size = size;
		}
		setState(uri, state);
	}

	/** Copies the other map's entries in; a downloaded entry wins over one that is not. */
	public void merge(AudioCacheMap other) {
		// The other map's entries come from its snapshot, taken under its own lock, and each entry
		// is then applied under this lock, so both locks are never held together. An existing
		// entry is replaced only when this copy is not downloaded and the incoming one is.
		for (Map.Entry<String, CacheItem> entry : other.snapshot()) {
			synchronized (this) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
					items.put(entry.getKey(), entry.getValue());
					if (items.size() > capacity) {
						evictOldest();
					}
				}
			}
		}
	}

	/**
	 * Builds a list of entries holding each record's copy(), so callers can walk it after the lock
	 * is released while the map goes on changing.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> copy = new ArrayList<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
		}
		return copy;
	}

	/** Writes the map in the cache-map file format: version, count, then each entry in order. */
	public void write(OutputStream out) throws IOException {
		// Writing from the snapshot keeps the lock out of the I/O. The stream is flushed but not
		// closed, because the caller owns it.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(FORMAT_VERSION);
		data.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.filePath);
			data.writeBoolean(item.downloaded);
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
			data.writeInt(item.size);
		}
		data.flush();
	}

	/** Reads a map written by {@link #write}; IOException if the data is not in that format. */
	public static AudioCacheMap read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The version is checked first, so data in any other layout fails before any entry is
		// built.
		if (data.readInt() != FORMAT_VERSION) {
			throw new IOException("unknown cache map format");
		}
		// The loaded map gets the default capacity and no delete callback. Entries go straight
		// into items, so nothing is evicted while reading, even past capacity.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = data.readUTF();
			item.filePath = data.readUTF();
			item.downloaded = data.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown state name becomes an IOException, so callers see one failure type
				// for bad data.
				throw new IOException(e);
			}
			item.progress = data.readInt();
			item.size = data.readInt();
			map.items.put(uri, item);
		}
		return map;
	}
}
