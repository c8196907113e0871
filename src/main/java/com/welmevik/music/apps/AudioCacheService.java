/*
 * Keeps one in-memory map of cached audio items active at a time, tied to a cache file name, and
 * drives separate loader, saver, updater and downloader services through intents while listening
 * for their local broadcasts. Maps are handed between components by name through a static table,
 * so a load or save intent only needs to carry the file name. Saves and loads are serialised: a
 * load asked for while a save runs waits in pendingFilename and starts when the saver reports
 * back. Each download started here raises a foreground counter and adds its key to a pending set,
 * and the receivers lower both as results arrive; when the counter reaches zero the map is saved
 * if changed and the foreground notification is removed. Status changes stamp lastChangeTime,
 * which hasChanged compares with the time of the last confirmed save.
 */
package com.welmevik.music.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welmevik.music.apps.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, dispatching actions in onStartCommand, and as a bound service
 * whose binder is built around this instance so that clients can call the AudioCacheApi methods
 * directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Keys of downloads started here or reported as started by the downloader. It is null rather
	 * than empty when nothing is pending, because every removal path sets it back to null once the
	 * set empties.
	 */
	private Set<String> pendingKeys;
	/**
	 * Number of downloads holding the service in the foreground. Only startForegroundNotification
	 * increments it, and every decrement clamps it at zero, so surplus completion broadcasts
	 * cannot drive it negative.
	 */
	private int activeDownloads;
	/**
	 * Name of the file the saver is writing, or empty when no save runs. It is cleared only when
	 * the saver reports SAVED, CANCELLED or ERROR for that same name.
	 */
	private String savingFilename;
	/**
	 * Name passed to the last load that was started. A second load of the same name is dropped
	 * until a loader broadcast clears this field.
	 */
	private String loadingFilename;
	/**
	 * Holds at most one deferred load; a later deferral overwrites an earlier one that has not yet
	 * started.
	 */
	private String pendingFilename = "";
	/**
	 * Set only when the saver confirms SAVED, so a cancelled or failed save leaves hasChanged true
	 * and the next saveIfChanged tries again.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager broadcastManager;

	/**
	 * Name under which currentCache is registered and saved. It stays empty until switchCache sets
	 * it, and while it is empty, save and load requests without a name are dropped.
	 */
	String currentFilename = "";

	private static final int DEFAULT_CAPACITY = 1024;
	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	private AudioCacheApi.StatusListener listener;

	/**
	 * Static, so registered maps outlive any one service instance and stay in the table after
	 * onDestroy. A ConcurrentHashMap lets lookups and stores from different threads proceed
	 * without extra locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Returns null for a null or empty name, and also before any putCache call has created the
	 * table.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return null;
		}

		// Reads the static field once into a local, so the null check and the lookup use the same
		// reference.
		final Map<String, AudioCacheMap> tmpMaps = cacheMaps;
		if (tmpMaps == null) {
			return null;
		}

		return tmpMaps.get(fileName);
	}

	/**
	 * A null map removes the entry, which is how callers drop a map by name. A null or empty name
	 * is ignored.
	 */
	public static void putCache(String fileName, AudioCacheMap map) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		final Map<String, AudioCacheMap> tmpMaps = cacheMaps;
		if (tmpMaps == null) {
			return;
		}

		if (map == null) {
			tmpMaps.remove(fileName);
		} else {
			tmpMaps.put(fileName, map);
		}

	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the file name in the private
	 * "AudioCacheService" preferences. An empty name gives false. The name must be non-null,
	 * because length() is called before any other check.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (!(filename.length() > 0)) {
			return false;
		}

		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return false;
		}

		return sp.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Once set, the flag is never cleared in this class. apply() writes the change to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}

		SharedPreferences.Editor spe = sp.edit();
		if (spe != null) {
			spe.putBoolean("notfound_" + filename, true);
			spe.apply();
		}
	}

	/**
	 * Registers the map under the file name before the saver starts, because the intent carries
	 * only the name and the saver has to find the map through the static table. The saver is
	 * started with ContextCompat.startForegroundService, which uses startForegroundService on API
	 * 26 and later and startService below that.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if ((filename == null) || (filename.length() <= 0) ||
				(map == null) || filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		putCache(filename, map);

		intent.putExtra("com.welmevik.music.apps.extra.FILENAME", filename);

		savingFilename = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Always saves currentCache, even under a different name. For example, a SAVE_CACHE for "b"
	 * while "a" is current registers the current map under "b" as well and writes it there.
	 */
	final void saveCache(String filename) {
		startSave(filename, currentCache);
	}

	/**
	 * Saves under currentFilename only when a status change has come after the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFilename, currentCache);
		}
	}

	/**
	 * A second request for the file already being loaded is dropped, and a request made while a
	 * save runs waits in pendingFilename. The loader is started as a plain background service.
	 */
	final void loadCache(String filename) {
		if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename)) {
			return;
		}

		if ((savingFilename != null) && (savingFilename.length() > 0)) {
			pendingFilename = filename;
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.welmevik.music.apps.extra.FILENAME", filename);

		// Set before the service starts, so a repeat request that arrives before the loader
		// answers is dropped by the check above.
		loadingFilename = filename;
		startService(intent);

		// Clears the deferral when this call is the deferred load itself, for example when the
		// saver receiver replays it.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * If no map is registered under the name, an empty map is created, registered and made current
	 * at once, and a load is started. When the loader's LOADED broadcast arrives, the receiver
	 * calls this again with allowConsolidate set, and whatever map is then registered under the
	 * name becomes current, with the previous current map merged into it when the two differ.
	 */
	final void switchCache(String fileName, boolean allowConsolidate) {
		AudioCacheMap newCache = getCache(fileName);

		if (newCache == null) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			currentCache.statusListener = statusListener;

			putCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			// Rebinds both listeners, because a map taken from the static table may have been
			// registered elsewhere without them, or may have had them cleared in onDestroy.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			// Folds the outgoing map into the incoming one. The merge is skipped when both are the
			// same instance, as when the name was already current.
			if (allowConsolidate && (currentCache != null) && (newCache != currentCache)) {
				newCache.merge(currentCache);
			}

			currentCache = newCache;
		}

		currentFilename = fileName;
	}

	/**
	 * Compares wall-clock stamps. For example, a change at 1000 ms and a confirmed save at 1500 ms
	 * give false, and a further change at 1600 ms gives true. A change in the same millisecond as
	 * the save counts as unchanged.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Turns the result of each deletion the map reports into a DELETED broadcast on success, or an
	 * ERROR broadcast with a formatted message on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String url, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(url, filePath);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Field initialisers run in textual order, so deleteListener above is already set here.
	 * statusListener is declared below and is still null at this point, which is why onCreate
	 * attaches it afterwards.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

	/**
	 * Stamps lastChangeTime on every status change, broadcasts the new status by enum name with
	 * the key in FILE, and then forwards the change to the one external listener, if one is set.
	 * It depends on broadcastManager, which is assigned in onCreate.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheStatus newStatus) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.welmevik.music.apps.extra.STATUS", newStatus.name());
			intent.putExtra("com.welmevik.music.apps.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, newStatus);
			}
		}
	};

	/**
	 * Built once and reused, so each progress update changes the same builder. Its channel id
	 * "audio_cache" matches the channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The foreground count rises only here, once for each download started through download().
	 * Reusing the same notification id replaces the shown notification instead of adding a new
	 * one.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Every broadcast below carries CATEGORY_DEFAULT, matching the category that the receivers in
	 * this class add to their filters.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String url, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.welmevik.music.apps.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error with an empty FILE extra and no message, for failures that are not tied to
	 * one item or that arrive without text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FROM_URI", url);
		intent.putExtra("com.welmevik.music.apps.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FROM_URI", url);
		intent.putExtra("com.welmevik.music.apps.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.welmevik.music.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmevik.music.apps.extra.FROM_URI", uri);
		intent.putExtra("com.welmevik.music.apps.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that holds this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be assigned before the receivers are registered and before any status change,
		// because statusListener and every broadcast method send through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26 and later. Below that, the builder's channel
		// id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the shared EMPTY placeholder or a missing map with a fresh one, so later status
		// calls never write into a shared instance.
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}

		// Attached here because the field initialiser for currentCache runs before statusListener
		// has been assigned.
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.welmevik.music.apps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welmevik.music.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welmevik.music.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmevik.music.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.welmevik.music.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.welmevik.music.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Starts from empty, so the non-empty checks in loadCache see that no save is running.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmevik.music.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.welmevik.music.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.welmevik.music.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.welmevik.music.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmevik.music.apps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.welmevik.music.apps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.welmevik.music.apps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late result changes state during teardown.
		// The save started below by saveIfChanged is therefore never confirmed to this instance,
		// and lastSaveTime does not move.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before the listeners are detached and currentCache is nulled, because startSave
		// needs the map and registers it for the saver.
		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		// Every AudioCacheApi method checks for a null map after this point. The map itself can
		// still be reached through the static table if it was registered there.
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent that has an action. With START_NOT_STICKY, the system does not
		// restart the service with a null intent after killing it.
		String action = intent.getAction();

		if (action.equals("com.welmevik.music.apps.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
			// A missing name falls back to currentFilename. If both are empty, saveCache receives
			// an empty name and startSave drops it.
			if (((fileName == null) || (fileName.length() == 0)) &&
					((currentFilename != null) && (currentFilename.length() > 0))) {
				fileName = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.welmevik.music.apps.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no change since the last confirmed save, nothing is
			// written.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.welmevik.music.apps.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0)) &&
					((currentFilename != null) && (currentFilename.length() > 0))) {
				fileName = currentFilename;
			}
			loadCache(fileName);
		} else if (action.equals("com.welmevik.music.apps.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.welmevik.music.apps.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
			// OVERWRITE becomes download's force flag, which skips the already-cached shortcut.
			// The downloader itself is always sent OVERWRITE false.
			boolean overwrite = intent.getBooleanExtra("com.welmevik.music.apps.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.welmevik.music.apps.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.welmevik.music.apps.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.welmevik.music.apps.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
			delete(uri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private void addPending(String key) {
		if (pendingKeys == null) {
			pendingKeys = new ArraySet<>();
		}
		pendingKeys.add(key);
	}

	final boolean isPending(String key) {
		return ((pendingKeys != null) &&
				(key != null) &&
				pendingKeys.contains(key));
	}

	/**
	 * A result belongs to the active map when the download was started for the current file name,
	 * or when the current map already holds the key. A DOWNLOADED result for any other cache file
	 * is passed to the updater service, which writes it into that file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String sourceCacheFilename = intent.getStringExtra("com.welmevik.music.apps.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the cache that is currently active
			boolean currentActive = ((sourceCacheFilename != null) && sourceCacheFilename.equals(currentFilename));

			if ("com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
				// Marks the key as pending without raising activeDownloads, so that isPending
				// matches when this key's result arrives later.
				if ((uri != null) && (uri.length() > 0) && (currentActive || currentCache.hasItem(uri))) {
					String toPath = intent.getStringExtra("com.welmevik.music.apps.extra.TO_PATH");
					currentCache.setStatus(uri, CacheStatus.DOWNLOADING);
					addPending(uri);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.welmevik.music.apps.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.welmevik.music.apps.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.welmevik.music.apps.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (currentActive || currentCache.hasItem(uri)) {
						String toPath = intent.getStringExtra("com.welmevik.music.apps.extra.TO_PATH");
						currentCache.setCached(uri, true);
						currentCache.setStatus(uri, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.welmevik.music.apps.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.welmevik.music.apps.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Evaluated before the key is removed below, because removing it would
						// make isPending false.
						boolean updateForeground = (currentActive || isPending(uri));
						if (pendingKeys != null) {
							pendingKeys.remove(uri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}

						broadcastDownloaded(uri, toPath);

						if (updateForeground) {
							// Saves before dropping the foreground state once the last counted
							// download ends, so the new DOWNLOADED statuses are written.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs even when the active map also held the key, so the item is updated both
					// here and in its own cache file. The updater gets the downloader's extras
					// plus the file name, key and path, and its SAVED broadcast completes the
					// bookkeeping in AudioCacheUpdaterReceiver.
					if (!currentActive) {
						String toPath = intent.getStringExtra("com.welmevik.music.apps.extra.TO_PATH");
						if ((sourceCacheFilename != null) && !sourceCacheFilename.isEmpty()) {
							if ((uri != null) && !uri.isEmpty()) {
								if ((toPath != null) && !toPath.isEmpty()) {
									Intent startIntent = new Intent("com.welmevik.music.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									startIntent.putExtras(intent.getExtras());
									startIntent.putExtra("com.welmevik.music.apps.extra.AUDIO_CACHE_FILENAME", sourceCacheFilename);
									startIntent.putExtra("com.welmevik.music.apps.extra.KEY", uri);
									startIntent.putExtra("com.welmevik.music.apps.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
								}
							}
						}
					}
				}
			}

			if ("com.welmevik.music.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (currentActive || currentCache.hasItem(uri))) {
					long progressBytes = intent.getLongExtra("com.welmevik.music.apps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.welmevik.music.apps.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.welmevik.music.apps.extra.TO_PATH");
					// Shows only the last path segment. For example, "/x/cache/track.mp3" gives
					// "track.mp3", "C:\a\b.mp3" falls back to the backslash and gives "b.mp3", and
					// a path with no separator is shown whole.
					String displayFilename = "";
					if (toPath != null) {
						int idx = toPath.lastIndexOf('/');
						if (idx < 0) {
							idx = toPath.lastIndexOf('\\');
						}
						if (idx >= 0) {
							displayFilename = toPath.substring(idx + 1);
						} else {
							displayFilename = toPath;
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(displayFilename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.welmevik.music.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (currentActive || currentCache.hasItem(uri))) {
					currentCache.setStatus(uri, CacheStatus.CANCELLED);
					// Same ordering as in DOWNLOADED: the decision is taken before the key leaves
					// the pending set.
					boolean updateForeground = (currentActive || isPending(uri));
					if (pendingKeys != null) {
						pendingKeys.remove(uri);
						if (pendingKeys.isEmpty()) {
							pendingKeys = null;
						}
					}
					if (updateForeground) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.welmevik.music.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (currentActive || currentCache.hasItem(uri))) {
					currentCache.setStatus(uri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE");
					// A missing or empty message sends the generic error with an empty FILE.
					// Otherwise the message is sent together with the key.
					if ((errorMessage == null) || (errorMessage.length() <= 0)) {
						broadcastError();
					} else {
						broadcastErrorMessage(uri, errorMessage);
					}
					boolean updateForeground = (currentActive || isPending(uri));
					if (pendingKeys != null) {
						pendingKeys.remove(uri);
						if (pendingKeys.isEmpty()) {
							pendingKeys = null;
						}
					}
					if (updateForeground) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results whose name matches savingFilename, so late results from an earlier save
	 * are ignored. Every matching outcome frees the saver slot and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welmevik.music.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					// Only a successful save advances lastSaveTime. Cancelled and failed saves
					// leave hasChanged true.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.welmevik.music.apps.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.welmevik.music.apps.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					// pendingFilename is cleared here as well, because loadCache keeps it when it
					// drops the request as a repeat of the file already loading.
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welmevik.music.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					// In merge mode the loaded file is a separate cache whose items are folded
					// into the active one. For example, with "main" current and "old" loaded, the
					// map under "old" becomes current after "main"'s map is merged into it, is
					// registered as "main", the "old" file is deleted and flagged not found, and
					// the "old" entry is removed.
					boolean mergeAndDelete = intent.getBooleanExtra("com.welmevik.music.apps.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean cacheValid = false;

						// Merge the loaded cache into the current one, then drop its file and entry
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
							AudioCacheMap newCache = getCache(filename);

							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;

								if ((newCache != currentCache) && (currentCache != null)) {
									newCache.merge(currentCache);
								}

								// The loaded map, not the previous one, becomes current. The
								// previous map's items survive only through the merge above.
								currentCache = newCache;

								AudioCacheService.putCache(currentFilename, currentCache);

								File sourceFile = getFileStreamPath(filename);
								String sourcePath = sourceFile.getAbsolutePath();
								if (sourceFile.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteDone(boolean success) {
											// Do nothing
										}
									});
									fileDeleteTask.execute(sourcePath);
								}

								// Flags the merged file as not found, so isNotFound reports it
								// once its file has been deleted.
								markNotFound(AudioCacheService.this, filename);

								AudioCacheService.putCache(filename, null);

								cacheValid = true;
							}
						}

						if (cacheValid) {
							// Stamps a change so that the merged contents are written on the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

					} else {
						// A plain LOAD result is adopted only while its name is still current. If
						// the current file changed in the meantime, the result is ignored apart
						// from clearing loadingFilename below.
						if (filename.equals(currentFilename)) {
							switchCache(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}

					// Clears the loading slot for any LOADED name that matches, including merge
					// loads and loads that were ignored.
					if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.welmevik.music.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				// A merge-mode file that is not found only gets the flag. No error is broadcast
				// and loadingFilename is left unchanged.
				if (intent.getBooleanExtra("com.welmevik.music.apps.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null) {
					if (filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welmevik.music.apps.extra.FILENAME");
				// Errors from merge-mode loads are ignored. Only the load currently tracked
				// reports an error and frees the slot.
				if (!intent.getBooleanExtra("com.welmevik.music.apps.extra.MERGE_AND_DELETE", false) && (filename != null)) {
					if (filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Completes downloads whose results were written into a cache file other than the active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welmevik.music.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					String toPath = intent.getStringExtra("com.welmevik.music.apps.extra.PATH");
					// The autoplay pending intent is read from the updater's broadcast, not from
					// the original download intent.
					if (intent.getBooleanExtra("com.welmevik.music.apps.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.welmevik.music.apps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only keys still pending lower the foreground count. Others are just reported
					// as downloaded.
					if (isPending(uri)) {
						if (pendingKeys != null) {
							pendingKeys.remove(uri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}

						broadcastDownloaded(uri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, toPath);
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					if (isPending(uri)) {
						if (pendingKeys != null) {
							pendingKeys.remove(uri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.welmevik.music.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.welmevik.music.apps.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					if (isPending(uri)) {
						if (pendingKeys != null) {
							pendingKeys.remove(uri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Returns true when the key is already pending, without starting a second download. It also
	 * returns true when the cached file exists, after setting READY and broadcasting
	 * ALREADY_IN_CACHE. It returns false with no map, an empty url or no network, and otherwise
	 * starts the download and returns true.
	 */
	@Override
	public boolean download(String url, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(url)) {
			return true;
		}

		if ((currentCache == null) || (url == null) || (url.length() <= 0)) {
			return false;
		}

		if (!force) {
			// A key flagged as cached whose file is missing falls through and is downloaded again.
			if (currentCache.isCached(url)) {
				String filePath = currentCache.getFilePath(url);
				File file = new File(filePath);
				if (file.exists()) {
					currentCache.setStatus(url, CacheStatus.READY);
					broadcastAlreadyInCache(url, filePath);
					return true;
				}
			}
		}

		// Checked after the cache shortcut, so items already on disk are still reported while
		// offline.
		if (NetworkUtil.isAvailable() == false) {
			return false;
		}

		currentCache.setStatus(url, CacheStatus.QUEUED);

		File cacheDir = new File(currentCache.getDirectory());
		// The result of mkdirs is not checked. An existing directory is left as it is.
		cacheDir.mkdirs();

		// The new path is stored in the map before the intent reads it back through getFilePath.
		String filePath = currentCache.createFilePath(url);
		currentCache.setFilePath(url, filePath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.welmevik.music.apps.extra.FROM_URI", url);
		downloadIntent.putExtra("com.welmevik.music.apps.extra.TO_PATH", currentCache.getFilePath(url));
		downloadIntent.putExtra("com.welmevik.music.apps.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.welmevik.music.apps.extra.AUTOPLAY", autoPlay);
		// Records which cache file started the download. If the current file changes before the
		// result arrives, FileDownloaderReceiver sends the result to the updater instead of the
		// active map.
		downloadIntent.putExtra("com.welmevik.music.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloadIntent.putExtra("com.welmevik.music.apps.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoPlayIntent != null) {
			downloadIntent.putExtra("com.welmevik.music.apps.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}

		downloadIntent.putExtra("com.welmevik.music.apps.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.welmevik.music.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		// Enters the foreground and counts the download before the downloader service starts.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		startService(downloadIntent);
		addPending(url);

		return true;
	}

	@Override
	public boolean downloadDefault(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true whenever the key is flagged as cached, before the asynchronous deletion has
	 * finished, and false otherwise. The map is captured so the callback updates the map that held
	 * the item even if currentCache changes meanwhile.
	 */
	@Override
	public boolean delete(final String uri) {
		if ((currentCache == null) || (uri == null) || (uri.length() <= 0)) {
			return false;
		}

		if (currentCache.isCached(uri)) {
			final String filePath = currentCache.getFilePath(uri);
			final AudioCacheMap cache = currentCache;
			// An empty stored path still returns true, with the cached flag left set.
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteDone(boolean success) {
							if (success) {
								cache.setCached(uri, false);
								cache.setStatus(uri, CacheStatus.READY);
								broadcastDeleted(uri, filePath);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					fileDeleteTask.execute(filePath);
				} else {
					// The file is already gone, so the flag is cleared and READY is set straight
					// away, without any DELETED broadcast.
					currentCache.setCached(uri, false);
					currentCache.setStatus(uri, CacheStatus.READY);
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void setStatusListener(AudioCacheApi.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItem(String key, int priority, CacheStatus status) {
		// This and the following setters do nothing when there is no current map, which is the
		// case after onDestroy.
		if (currentCache != null) {
			currentCache.setItem(key, priority, status);
		}
	}

	@Override
	public void setItemPriority(String key, int priority) {
		if (currentCache != null) {
			currentCache.setPriority(key, priority);
		}
	}

	@Override
	public void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setCached(key, flag);
		}
	}

	@Override
	public void setItemStatus(String key, CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	@Override
	public CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// Returns CacheItem.empty() rather than null when there is no map.
		return CacheItem.empty();
	}

	@Override
	public boolean hasItem(String key) {
		if (currentCache != null) {
			return currentCache.hasItem(key);
		}
		return false;
	}

	@Override
	public boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}

	@Override
	public String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		// The path getters return an empty string, not null, when there is no map.
		return "";
	}

	@Override
	public String getFilePath(String key) {
		if (currentCache != null) {
			return currentCache.getFilePath(key);
		}
		return "";
	}

	@Override
	public String getTempPath(String key) {
		if (currentCache != null) {
			return currentCache.getTempPath(key);
		}
		return "";
	}
}
