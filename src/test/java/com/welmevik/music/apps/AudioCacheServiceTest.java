/*
 * Robolectric tests that drive AudioCacheService through ServiceHost against a local HTTP server.
 * They cover downloads, deletion, the item calls, switching, loading, saving and merging caches,
 * eviction and binding. Each test gets a fresh host, which clears the static map registry and the
 * broadcast manager. host.start delivers an action and runs all the work it leads to, while
 * host.run only drains what is already queued. Assertions read the service's items, the files in
 * its cache directory and the recorded broadcasts by kind.
 */
package com.welmevik.music.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;
import com.welmevik.music.apps.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The two songs have different lengths so the checks can tell their files apart; SONG_A is 10
	 * bytes, which is the progress maximum expected below.
	 */
	static final byte[] SONG_A = "first song".getBytes();
	static final byte[] SONG_B = "second, longer song".getBytes();

	private HttpServer server;
	private ServiceHost host;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in a.mp3 or b.mp3 get the songs; any other path gets a small HTML page.
			byte[] body = path.endsWith("a.mp3") ? SONG_A : path.endsWith("b.mp3") ? SONG_B : "<html></html>".getBytes();
			// Only .mp3 paths are served as audio/mpeg, so page.html arrives as text/html.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// A path containing missing gets a 404 with the body still sent, as for missing.mp3.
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
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
		AudioCacheService service = host.service();
		// The foreground notification is gone when the download ends; its builder keeps the progress.
		NotificationCompat.Builder progress = ReflectionHelpers.getField(service, "notificationBuilder");
		// The server sends Content-Length, so the progress maximum equals the 10 bytes of SONG_A.
		assertEquals(SONG_A.length, progress.build().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		host.start("DOWNLOAD", "FROM_URI", url("b.mp3"));

		assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getCacheDirectory(), "a.mp3").toPath()));
		assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getCacheDirectory(), "b.mp3").toPath()));
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			CacheItem item = service.getItem(url(name));
			assertTrue(item.cached);
			assertEquals(CacheStatus.DOWNLOADED, item.status);
		}
		assertEquals(2, host.received("DOWNLOADED").size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedUrlIsNotDownloadedAgainUnlessForced() throws IOException {
		// The second request for a URL that is already cached is answered from the cache and
		// leaves the item READY.
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3")).start("DOWNLOAD", "FROM_URI", url("a.mp3"));
		AudioCacheService service = host.service();
		assertEquals(1, host.received("ALREADY_IN_CACHE").size());
		assertEquals(1, host.received("DOWNLOADED").size());
		assertEquals(CacheStatus.READY, service.getItem(url("a.mp3")).status);

		// OVERWRITE forces a new download; a.mp3 is still taken, so the new file gets the next
		// numbered name, 1_a.mp3.
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3"), "OVERWRITE", true);
		assertEquals(2, host.received("DOWNLOADED").size());
		File again = new File(service.getCacheDirectory(), "1_a.mp3");
		assertEquals(again.getPath(), service.getFilePath(url("a.mp3")));
		assertArrayEquals(SONG_A, Files.readAllBytes(again.toPath()));
		// The answer from the cache started no download, so the last one to end leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3")).start("DELETE", "FROM_URI", url("a.mp3"));
		AudioCacheService service = host.service();
		assertEquals(1, host.received("DELETED").size());
		assertFalse(new File(service.getCacheDirectory(), "a.mp3").exists());
		assertFalse(service.isCached(url("a.mp3")));
		// Nothing is cached for the URL any more, so a second delete is refused.
		assertFalse(service.delete(url("a.mp3")));

		// A folder with a file in it can't be deleted.
		File folder = new File(service.getCacheDirectory(), "folder");
		new File(folder, "inside").mkdirs();
		// Marking the key cached with a folder path makes delete try the folder, which File.delete
		// cannot remove while it holds a file.
		service.setItemFlag("k", true);
		service.currentCache.setFilePath("k", folder.getPath());
		// delete returns true once the deletion has started; its outcome arrives only when run()
		// drains the main looper.
		assertTrue(service.delete("k"));
		host.run();
		assertEquals("Unable to delete file " + folder.getPath(),
				host.received("ERROR").get(0).getStringExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE"));

		// A deletion that ends after the service is gone still marks the cache it began in.
		File song = new File(service.getCacheDirectory(), "song");
		assertTrue(song.createNewFile());
		service.setItemFlag("song", true);
		service.currentCache.setFilePath("song", song.getPath());
		AudioCacheMap cache = service.currentCache;
		assertTrue(service.delete("song"));
		// The service is destroyed before FileDeleteTask reports, yet the result still clears the
		// flag in the map captured above.
		host.destroy(AudioCacheService.class);
		host.run();
		assertFalse(cache.isCached("song"));
	}

	@Test
	public void itemCallsChangeTheCurrentCache() {
		// service() only creates the service; no start command has run.
		AudioCacheService service = host.service();
		assertFalse(service.hasItem("k"));
		service.setItem("k", 3, CacheStatus.QUEUED);
		service.setItemPriority("k", 5);
		service.setItemFlag("k", true);
		service.setItemStatus("k", CacheStatus.ERROR);
		// Setting the same status twice gives one status change, and the priority and flag changes
		// give none.
		service.setItemStatus("k", CacheStatus.ERROR);
		assertTrue(service.hasItem("k"));
		assertTrue(service.isCached("k"));
		assertEquals(5, service.getItem("k").priority);
		assertEquals("", service.getTempPath("k"));
		service.currentCache.setFilePath("k", "/music/k.mp3");
		assertEquals("/music/k.mp3.tmp", service.getTempPath("k"));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				new File(service.getCacheDirectory()).getParentFile());

		// Local broadcasts are delivered from the main looper, so the STATUS_CHANGE intents are
		// recorded only after run().
		host.run();
		List<String> statuses = new ArrayList<>();
		for (Intent change : host.received("STATUS_CHANGE")) {
			statuses.add(change.getStringExtra("com.welmevik.music.apps.extra.STATUS"));
		}
		assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses);
	}

	@Test
	public void switchCacheLoadsTheSavedItemsAndKeepsNewOnes() throws IOException {
		writeCache("one", "x", "y");
		AudioCacheService service = host.service();
		// The load runs only at host.run(), so the status set next is in memory before the file's
		// items arrive.
		service.switchCache("one", true);
		service.setItemStatus("y", CacheStatus.ERROR);
		host.run();
		assertEquals("one", host.received("LOADED").get(0).getStringExtra("com.welmevik.music.apps.extra.FILENAME"));
		assertEquals(CacheStatus.QUEUED, service.getItem("x").status);
		// y keeps the in-memory ERROR over the file's QUEUED, while x comes from the file.
		assertEquals(CacheStatus.ERROR, service.getItem("y").status);
	}

	@Test
	public void switchCacheToAMissingOrUnreadableFileGivesError() throws IOException {
		AudioCacheService service = host.service();
		// No file named none exists, so the switch ends in an ERROR broadcast.
		service.switchCache("none", true);
		host.run();
		assertEquals(1, host.received("ERROR").size());

		// Mode 0 is MODE_PRIVATE. These bytes are not a valid cache, so reading fails and gives a
		// second ERROR.
		try (OutputStream out = host.app.openFileOutput("bad", 0)) {
			out.write("not a cache".getBytes());
		}
		service.switchCache("bad", true);
		host.run();
		assertEquals(2, host.received("ERROR").size());
		assertTrue(host.received("LOADED").isEmpty());
	}

	@Test
	public void saveCacheOnlyIfChangedWhenAsked() throws IOException {
		// ONLY_IF_CHANGED skips the save while nothing has changed.
		host.start("SAVE_CACHE", "FILENAME", "s", "ONLY_IF_CHANGED", true);
		assertTrue(host.received("SAVED").isEmpty());
		host.service().setItemStatus("x", CacheStatus.QUEUED);
		host.start("SAVE_CACHE", "FILENAME", "s", "ONLY_IF_CHANGED", true);
		// The repeat finds no change since the previous save, so only one SAVED is recorded.
		host.start("SAVE_CACHE", "FILENAME", "s", "ONLY_IF_CHANGED", true);
		assertEquals(1, host.received("SAVED").size());
		// Without ONLY_IF_CHANGED the save always happens.
		host.start("SAVE_CACHE", "FILENAME", "s");
		assertEquals(2, host.received("SAVED").size());
		assertEquals(CacheStatus.QUEUED, readCache("s").getItem("x").status);
	}

	@Test
	public void loadCacheReloadsTheCurrentFile() throws IOException {
		writeCache("r", "x");
		AudioCacheService service = host.service();
		service.switchCache("r", false);
		host.run();
		// The file is rewritten outside the service; LOAD_CACHE without FILENAME reloads the
		// current file r, bringing in z.
		writeCache("r", "x", "z");
		host.start("LOAD_CACHE");
		assertEquals(2, host.received("LOADED").size());
		assertTrue(service.hasItem("z"));
	}

	@Test
	public void downloadForAFormerCacheIsRecordedInItsFile() throws IOException {
		AudioCacheService service = host.service();
		service.switchCache("old", false);
		// The download is queued while old is current and runs only after the switch to new, so
		// its result is recorded in old's file.
		service.downloadDefault(url("a.mp3"));
		service.switchCache("new", false);
		host.run();
		assertEquals(1, host.received("DOWNLOADED").size());
		AudioCacheMap old = readCache("old");
		assertTrue(old.isCached(url("a.mp3")));
		assertEquals(CacheStatus.DOWNLOADED, old.getItem(url("a.mp3")).status);
	}

	@Test
	public void mergeAndDeleteLoadMergesTheFileIntoTheCurrentCache() throws IOException {
		writeCache("extra", "z");
		AudioCacheService service = host.service();
		service.setItemStatus("w", CacheStatus.ERROR);
		// The loader is started directly with MERGE_AND_DELETE; after it runs, both the file's z
		// and the in-memory w are present and the file is gone.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra("com.welmevik.music.apps.extra.FILENAME", "extra")
				.putExtra("com.welmevik.music.apps.extra.MERGE_AND_DELETE", true));
		host.run();
		assertTrue(service.hasItem("z"));
		assertTrue(service.hasItem("w"));
		assertFalse(host.app.getFileStreamPath("extra").exists());
		// isNotFound now reports the name, so a repeated merge load would be answered
		// FILE_NOT_FOUND.
		assertTrue(AudioCacheService.isNotFound(host.app, "extra"));
	}

	@Test
	public void leastRecentlyUsedItemBeyondCapacityIsDropped() {
		host.start("DOWNLOAD", "FROM_URI", url("a.mp3"));
		AudioCacheService service = host.service();
		// The download left a.mp3's URL as the only, least recently used item; adding capacity new
		// keys makes the size exceed capacity by one, which evicts it.
		for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
			service.setItemPriority("k" + i, i);
		}
		// run() lets FileDeleteTask finish and report before the DELETED broadcast is checked.
		host.run();
		assertFalse(service.hasItem(url("a.mp3")));
		assertFalse(new File(service.getCacheDirectory(), "a.mp3").exists());
		assertEquals(url("a.mp3"), host.received("DELETED").get(0).getStringExtra("com.welmevik.music.apps.extra.FROM_URI"));
	}

	private void writeCache(String name, String... keys) throws IOException {
		// Capacity 10 is enough for the few keys written here; setStatus creates each key with
		// QUEUED.
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String key : keys) {
			map.setStatus(key, CacheStatus.QUEUED);
		}
		try (OutputStream out = host.app.openFileOutput(name, 0)) {
			map.write(out);
		}
	}

	private AudioCacheMap readCache(String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = new FileInputStream(host.app.getFileStreamPath(name))) {
			map.read(in);
		}
		return map;
	}

	@Test
	public void startAndBind() {
		AudioCacheService service = host.service();
		// The audio_cache channel that CacheWorker's notifications use exists once the service is
		// created.
		assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
		List<String> changes = new ArrayList<>();
		api.setStatusListener((key, status) -> changes.add(key + " " + status));
		api.setItemStatus("k", CacheStatus.QUEUED);
		// The listener runs synchronously inside the map, so no looper run is needed before the
		// check.
		assertEquals(Arrays.asList("k QUEUED"), changes);
	}

	@Test
	public void failingDownloadsBroadcastTheDownloadersMessage() {
		// Each case pairs a path with text the error message must contain: a 404 status, and a
		// rejected text/html type.
		String[][] cases = {{"missing.mp3", "HTTP 404"}, {"page.html", "text/html"}};
		for (String[] failing : cases) {
			host.start("DOWNLOAD", "FROM_URI", url(failing[0]));

			Intent error = host.received("ERROR").get(host.received("ERROR").size() - 1);
			// The service's ERROR carries the URL in FILE, next to the downloader's message.
			assertEquals(url(failing[0]), error.getStringExtra("com.welmevik.music.apps.extra.FILE"));
			assertTrue(error.getStringExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE").contains(failing[1]));
			assertEquals(CacheStatus.ERROR, host.service().getItem(url(failing[0])).status);
		}
		// No target file and no temporary file remain after the failures.
		assertArrayEquals(new String[0], new File(host.service().getCacheDirectory()).list());
	}

	@Test
	public void loadAskedForWhileASaveRunsStartsAfterSaved() {
		AudioCacheService service = host.service();
		// saveCache only queues the saver; getCache returns the map registered under c for it.
		service.saveCache("c");
		AudioCacheMap saved = AudioCacheService.getCache("c");
		// onStartCommand is called directly with LOAD_CACHE while the save is still pending.
		service.onStartCommand(host.intent("LOAD_CACHE", "FILENAME", "c"), 0, 1);
		// Only the saver has been started, because the load waits for the save to end.
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size());

		host.run();
		assertEquals(1, host.received("SAVED").size());
		// After run() a different map is registered under c, the one the load read from the saved
		// file.
		assertNotSame(saved, AudioCacheService.getCache("c"));
	}
}
