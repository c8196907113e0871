/*
 * An IntentService worker, run in the foreground, that marks one downloaded key in a named cache
 * file. It uses the map AudioCacheService still holds under that name, or else the file's
 * contents, and then rewrites the whole file.
 */
package com.welmevik.music.apps;

import android.content.Intent;

import com.welmevik.music.apps.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which is no longer the
 * current one: KEY is cached at PATH with status DOWNLOADED.
 */
public class AudioCacheUpdater extends CacheWorker {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.welmevik.music.apps.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.welmevik.music.apps.extra.KEY");
		// A registered map is changed in place, so the record also shows in memory, not only in
		// the file.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		try {
			if (map == null) {
				File file = getFileStreamPath(filename);
				// With neither a registered map nor a file there is nothing to record into, so
				// nothing is written.
				if (!file.exists()) {
					send(reply(intent, "com.welmevik.music.apps.AudioCacheUpdater.broadcast.CANCELLED"));
					return;
				}
				map = readCache(file);
			}
			map.setCached(key, true);
			map.setFilePath(key, intent.getStringExtra("com.welmevik.music.apps.extra.PATH"));
			map.setStatus(key, CacheStatus.DOWNLOADED);
			writeCache(filename, map);
		} catch (IOException e) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheUpdater.broadcast.ERROR"));
			return;
		}
		send(reply(intent, "com.welmevik.music.apps.AudioCacheUpdater.broadcast.SAVED"));
	}
}
