/*
 * Holds one mutable record per cached URL: where its file lives, whether that file is present, a
 * priority and a download status.
 */
package com.welmevik.music.apps;

/**
 * One entry of an AudioCacheMap. AudioCacheMap changes it under its own lock.
 */
public class CacheItem {
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String filePath;
	public boolean cached;
	public int priority;
	/**
	 * AudioCacheMap.write calls status.name(), so a null status would make a save fail.
	 */
	public CacheStatus status;

	CacheItem(String filePath, boolean cached, int priority, CacheStatus status) {
		this.filePath = filePath;
		this.cached = cached;
		this.priority = priority;
		this.status = status;
	}

	/**
	 * "No item": no path, not cached, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem("", false, 0, CacheStatus.READY);
	}
}
