package com.welmevik.music.apps;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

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
		if (map == null) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.CANCELLED"));
			return;
		}
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
		} catch (IOException e) {
			send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.ERROR"));
			return;
		}
		send(reply(intent, "com.welmevik.music.apps.AudioCacheSaver.broadcast.SAVED"));
	}
}
