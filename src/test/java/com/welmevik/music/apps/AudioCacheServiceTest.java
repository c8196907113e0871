package com.welmevik.music.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.welmevik.music.apps.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final byte[] SONG_A = "first song".getBytes();
	static final byte[] SONG_B = "second, longer song".getBytes();

	private HttpServer server;
	private ServiceHost host;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith("a.mp3") ? SONG_A : path.endsWith("b.mp3") ? SONG_B : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	public void downloadIntentsFillTheCache() throws IOException {
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3")).start("DOWNLOAD", "FROM_URI", url("b.mp3"));

		AudioCacheService service = host.service();
		assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getCacheDirectory(), "a.mp3").toPath()));
		assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getCacheDirectory(), "b.mp3").toPath()));
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			CacheItem item = service.getItem(url(name));
			assertTrue(item.cached);
			assertEquals(CacheStatus.DOWNLOADED, item.status);
		}
		assertEquals(2, host.received("DOWNLOADED").size());
	}

	@Test
	public void startAndBind() {
		AudioCacheService service = host.service();
		assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
		List<String> changes = new ArrayList<>();
		api.setStatusListener((key, status) -> changes.add(key + " " + status));
		api.setItemStatus("k", CacheStatus.QUEUED);
		assertEquals(Arrays.asList("k QUEUED"), changes);
	}

	@Test
	public void failingDownloadsBroadcastTheDownloadersMessage() {
		String[][] cases = {{"missing.mp3", "HTTP 404"}, {"page.html", "text/html"}};
		for (String[] failing : cases) {
			host.start("DOWNLOAD", "FROM_URI", url(failing[0]));

			Intent error = host.received("ERROR").get(host.received("ERROR").size() - 1);
			assertEquals(url(failing[0]), error.getStringExtra("com.welmevik.music.apps.extra.FILE"));
			assertTrue(error.getStringExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE").contains(failing[1]));
			assertEquals(CacheStatus.ERROR, host.service().getItem(url(failing[0])).status);
		}
		assertArrayEquals(new String[0], new File(host.service().getCacheDirectory()).list());
	}

	@Test
	public void loadAskedForWhileASaveRunsStartsAfterSaved() {
		AudioCacheService service = host.service();
		service.saveCache("c");
		AudioCacheMap saved = AudioCacheService.getCache("c");
		service.onStartCommand(host.intent("LOAD_CACHE", "FILENAME", "c"), 0, 1);
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size());

		host.run();
		assertEquals(1, host.received("SAVED").size());
		assertNotSame(saved, AudioCacheService.getCache("c"));
	}
}
