/*
 * Base of the IntentService workers. It posts a foreground notification on creation when asked to,
 * flags stopping on destruction, and gives subclasses helpers to build and send reply broadcasts
 * and to read and write cache files in the app's private storage.
 */
package com.welmevik.music.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The part that the four worker services share: each request's outcome goes out as a local
 * broadcast that carries the request's extras.
 */
abstract class CacheWorker extends IntentService {
	private final boolean foreground;
	/**
	 * Set when the service is stopped, so that running work can end early.
	 */
	volatile boolean stopped;

	CacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	/**
	 * A worker started with startForegroundService has to call startForeground at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Only workers built with foreground true post this: AudioCacheSaver and AudioCacheUpdater
		// do, the loader and the downloader do not.
		if (foreground) {
			startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(this, "audio_cache")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.build());
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so a loop still running in onHandleIntent on the worker
		// thread sees it at its next check.
		stopped = true;
		super.onDestroy();
	}

	final Intent reply(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match a reply to its request, for example by
		// FILENAME or FROM_URI.
		intent.putExtras(request);
		return intent;
	}

	final void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * A cache file read into a new map of the default capacity.
	 */
	final AudioCacheMap readCache(File file) throws IOException {
		// The map has no DeleteListener, so evictions while reading go unreported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = new FileInputStream(file)) {
			map.read(in);
		}
		return map;
	}

	final void writeCache(String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any existing file of that name; a write that fails midway leaves
		// it partly written.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
		}
	}
}
