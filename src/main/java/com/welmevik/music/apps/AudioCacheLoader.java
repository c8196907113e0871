/*
 * An IntentService worker that reads a saved cache file on its worker thread and registers the
 * resulting map with AudioCacheService. It answers every request with exactly one local broadcast
 * that repeats the request's extras: FILE_NOT_FOUND, ERROR, CANCELLED or LOADED.
 */
package com.welmevik.music.apps;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it with AudioCacheService under that
 * name.
 */
public class AudioCacheLoader extends CacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// With MERGE_AND_DELETE set, a name that AudioCacheService.isNotFound reports is answered
		// as not found even when the file still exists.
		if (!file.exists() || (intent.getBooleanExtra("com.welmevik.music.apps.extra.MERGE_AND_DELETE", false) &&
				AudioCacheService.isNotFound(this, filename))) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
			return;
		}
		AudioCacheMap map;
		try {
			map = readCache(file);
		} catch (IOException e) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheLoader.broadcast.ERROR"));
			return;
		}
		// onDestroy sets stopped; checking it after the read keeps a map read by a destroyed
		// worker from being registered.
		if (stopped) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheLoader.broadcast.CANCELLED"));
			return;
		}
		AudioCacheService.putCache(filename, map);
		send(reply(intent, "com.welmevik.music.apps.AudioCacheLoader.broadcast.LOADED"));
	}
}
