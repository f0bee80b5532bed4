/*
 * Holds one cached track's file path, completion flag, CacheState, saved position and size;
 * empty() hands out one shared default and copy() makes an independent duplicate field by field.
 */
package com.sellerex.hakiba;

/** One entry of an AudioCacheMap: a track's cached file and its cache and playback state. */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Every empty() call returns this one object, so a caller that writes its public fields
	 * changes it for all callers.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The cached file is complete on disk. */
	public boolean downloaded;
	/** Absolute path of the cached file. */
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	/** Saved playback position. */
	public int progress;
	public int size;

	public static CacheItem empty() {
		return EMPTY;
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.downloaded = downloaded;
		item.filePath = filePath;
		item.state = state;
		item.progress = progress;
		item.size = size;
		return item;
	}
}
