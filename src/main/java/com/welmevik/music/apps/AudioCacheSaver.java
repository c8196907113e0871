/*
 * An IntentService worker, run in the foreground, that writes the map currently registered with
 * AudioCacheService under FILENAME. It answers with one local broadcast: CANCELLED, ERROR or
 * SAVED.
 */
package com.welmevik.music.apps;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends CacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// No map is registered under that name, so nothing is written.
		if (map == null) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.CANCELLED"));
			return;
		}
		try {
			writeCache(filename, map);
		} catch (IOException e) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.ERROR"));
			return;
		}
		send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.SAVED"));
	}
}
