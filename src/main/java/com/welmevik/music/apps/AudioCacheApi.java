/*
 * Declares the calls a client holding the service's binder can make on the audio cache: start or
 * delete downloads by URL, read and set an item's priority, cached flag and status by key, and ask
 * where a key's file and temporary file live.
 */
package com.welmevik.music.apps;

import android.app.PendingIntent;

import com.welmevik.music.apps.CacheItem.CacheStatus;

public interface AudioCacheApi {
	interface StatusListener {
		/**
		 * AudioCacheMap calls it only when an item's status really changes, and while holding the
		 * map's lock.
		 */
		void onStatusChanged(String key, CacheStatus newStatus);
	}

	boolean download(String url, boolean force, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean downloadDefault(String url);

	boolean delete(String uri);

	void setStatusListener(StatusListener listener);

	void setItem(String key, int priority, CacheStatus status);

	void setItemPriority(String key, int priority);

	void setItemFlag(String key, boolean flag);

	void setItemStatus(String key, CacheStatus status);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getCacheDirectory();

	String getFilePath(String key);

	String getTempPath(String key);
}
