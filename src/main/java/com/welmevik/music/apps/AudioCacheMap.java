/*
 * Keeps the cache's items in an access-ordered LinkedHashMap bounded by capacity, so an insertion
 * past the limit evicts the least recently used item and hands its file to FileDeleteTask. Every
 * setter first fetches or creates the item, so setting anything on a new key can push another key
 * out. Status changes go to statusListener and finished evictions to deleteListener. merge copies
 * another map in, and write and read define the binary file the workers save and load.
 */
package com.welmevik.music.apps;

import android.net.Uri;
import android.os.Environment;

import com.welmevik.music.apps.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URL), least recently used first. All access is synchronized, so the
 * workers may read it on their threads while the service changes it on the main thread.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String url, String filePath, boolean success);
	}

	/**
	 * Capacity 0 keeps it empty: after any put the size 1 exceeds 0, so the new entry itself is
	 * evicted at once.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile DeleteListener deleteListener;
	volatile AudioCacheApi.StatusListener statusListener;

	private final int capacity;
	/**
	 * The third argument true orders entries by access, so get and put move an entry to the end
	 * and iteration runs least recently used first; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// With capacity 3, a fourth distinct key makes the size 4, so the eldest entry is
			// passed to dropped and removed.
			if (size() <= capacity) {
				return false;
			}
			dropped(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * An item pushed out beyond the capacity takes its cached file with it.
	 */
	private void dropped(final String key, final CacheItem item) {
		if (!item.cached) {
			return;
		}
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onDeleteDone(boolean success) {
				// Read once into a local, so a listener cleared between the check and the call
				// cannot lead to a call on null.
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(key, item.filePath, success);
				}
			}
		}).execute(item.filePath);
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// A new item starts READY, so setting READY on a missing key creates it without a
			// status event.
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void changeStatus(String key, CacheItem item, CacheStatus status) {
		if (item.status != status) {
			item.status = status;
			AudioCacheApi.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a fresh empty item that is not stored, so changes made to it are
		// lost.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized void setItem(String key, int priority, CacheStatus status) {
		CacheItem item = item(key);
		item.priority = priority;
		changeStatus(key, item, status);
	}

	public synchronized void setStatus(String key, CacheStatus status) {
		changeStatus(key, item(key), status);
	}

	public synchronized void setPriority(String key, int priority) {
		item(key).priority = priority;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized void setFilePath(String key, String filePath) {
		item(key).filePath = filePath;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public synchronized String getTempPath(String key) {
		String filePath = getFilePath(key);
		// For the path /music/k.mp3 this gives /music/k.mp3.tmp; an item without a path gives an
		// empty string rather than .tmp.
		return filePath.isEmpty() ? "" : filePath + ".tmp";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AudioCache").getPath();
	}

	/**
	 * A path in getDirectory() named after the URL's last path segment, with a number in front
	 * when a file holds that name already.
	 */
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if ((name == null) || name.isEmpty()) {
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * other's items are copied in, replacing items of the same key.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// other is locked as well so its items cannot change during the iteration; the locks are
		// taken in the order this, then other.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = entry.getValue();
				// Each item is copied so the two maps never share a CacheItem; each put counts as
				// a use and may evict from this map.
				items.put(entry.getKey(), new CacheItem(item.filePath, item.cached, item.priority, item.status));
			}
		}
	}

	/**
	 * The format in which the workers write and read a whole map: the item count, then for each
	 * item its key, file path, cached flag, priority and status name, least recently used first.
	 */
	synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Iterating entrySet does not change the access order; writeUTF fails for a string longer
		// than 65535 encoded bytes.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.filePath);
			data.writeBoolean(item.cached);
			data.writeInt(item.priority);
			data.writeUTF(item.status.name());
		}
		data.flush();
	}

	synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		try {
			// Entries are put in file order, which restores the least recently used order; a zero
			// or negative count reads nothing.
			for (int count = data.readInt(); count > 0; count--) {
				String key = data.readUTF();
				items.put(key, new CacheItem(data.readUTF(), data.readBoolean(), data.readInt(),
						CacheStatus.valueOf(data.readUTF())));
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a cache file", e);
		}
	}
}
