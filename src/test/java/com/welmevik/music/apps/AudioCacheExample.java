/*
 * Starts AudioCacheService through ServiceHost with URLs taken from system properties, then prints
 * each recorded broadcast, the files in the cache directory and where the saved cache file lies.
 */
package com.welmevik.music.apps;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs AudioCacheService in its host (not part of the default test run):
 * mvn -B -ntp test -Dtest=AudioCacheExample -Durls=URL,URL -Dcache=NAME
 * It downloads each URL into the cache, saves the cache as NAME and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
	@Test
	public void run() {
		ServiceHost host = new ServiceHost();
		// Without the property the list is one empty string, which the check below skips.
		for (String url : System.getProperty("urls", "").split(",")) {
			if (!url.isEmpty()) {
				host.start("DOWNLOAD", "FROM_URI", url);
			}
		}
		String cache = System.getProperty("cache", "example");
		// start runs all queued work first, so every download has finished before the save.
		host.start("SAVE_CACHE", "FILENAME", cache);

		for (Intent intent : host.broadcasts) {
			// The action prefix and each extra's prefix are stripped to keep the lines short.
			StringBuilder line = new StringBuilder(intent.getAction().replace("com.welmevik.music.apps.AudioCache.broadcast.", ""));
			for (String key : intent.getExtras().keySet()) {
				line.append(' ').append(key.replace("com.welmevik.music.apps.extra.", "")).append('=')
						.append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
		File[] files = new File(host.service().getCacheDirectory()).listFiles();
		for (int i = 0; (files != null) && (i < files.length); i++) {
			System.out.println(files[i].getPath() + " " + files[i].length() + " bytes");
		}
		System.out.println("cache file " + host.app.getFileStreamPath(cache));
	}
}
