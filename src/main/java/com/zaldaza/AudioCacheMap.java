/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap that caps its size by evicting
 * the least recently used record and deleting its file. Setters create a record on first use, and
 * setStatus then tells statusCallback. save and load turn the map into a JSON array and back, and
 * merge copies another map's records in. Eviction runs inside put, so it fires during merge and
 * load as well.
 */
package com.zaldaza;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries keyed by URI, least recently used first. Past its capacity the map drops its
 * least recently used entry and deletes that entry's file. Its methods are synchronized: the
 * saver, loader and updater read it on their worker threads while the service changes it.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String itemKey, String filePath, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Public and unsynchronized; setStatus reads it once into a local, so a concurrent change
	 * cannot clear it between the check and the call.
	 */
	public AudioCacheApi.StatusCallback statusCallback;
	public DeleteCallback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// Access order makes every get or put move the entry to the end, so the eldest is the
		// least recently used.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put: with capacity 2, putting a third key makes the size 3, so
				// the least recently touched key is evicted and removed.
				if (size() <= capacity)
					return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String item_key, CacheItem item) {
		// Only a record marked cached with a non-empty path owns a file; other records leave the
		// map without touching disk or the callback.
		if (!item.cached || item.path.length() <= 0)
			return;
		File file = new File(item.path);
		// A file that is already gone counts as deleted, so the callback reports true for it.
		boolean deleted = !file.exists() || file.delete();
		if (this.deleteCallback != null)
			this.deleteCallback.onDeleted(item_key, item.path, deleted);
	}

	/**
	 * Creates the entry on first use; its name is the last segment of the URI.
	 */
	private CacheItem entry(String item_key) {
		CacheItem item = this.items.get(item_key);
		if (item == null) {
			item = new CacheItem();
			// For example, a URI ending in /a/song.mp3 gives song.mp3; a URI with no path segments
			// gives null, which is stored as an empty name.
			String name = Uri.parse(item_key).getLastPathSegment();
			item.name = name != null ? name : "";
			// Putting a new key can evict the eldest record, so creating one entry may delete
			// another entry's file.
			this.items.put(item_key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String item_key) {
		return this.items.containsKey(item_key);
	}

	public synchronized boolean isCached(String item_key) {
		CacheItem item = this.items.get(item_key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String item_key, boolean cached) {
		entry(item_key).cached = cached;
	}

	public synchronized String getPath(String item_key) {
		CacheItem item = this.items.get(item_key);
		// An unknown key gives an empty path, the same as a record that has no file yet.
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String item_key, String path) {
		entry(item_key).path = path;
	}

	public synchronized String getName(String item_key) {
		CacheItem item = this.items.get(item_key);
		return item != null ? item.name : "";
	}

	public synchronized CacheItem.Status getStatus(String item_key) {
		CacheItem item = this.items.get(item_key);
		// Unlike the other getters, an unknown key yields null here rather than a default.
		return item != null ? item.status : null;
	}

	public void setStatus(String item_key, CacheItem.Status status) {
		synchronized (this) {
			entry(item_key).status = status;
		}
		// Told outside the lock: the callback broadcasts and may call back into the map.
		AudioCacheApi.StatusCallback callback = this.statusCallback;
		if (callback != null)
			callback.onStatusChanged(item_key, status);
	}

	public synchronized void setSize(String item_key, int size) {
		entry(item_key).size = size;
	}

	public void setSizeAndStatus(String item_key, int size, CacheItem.Status status) {
		setSize(item_key, size);
		setStatus(item_key, status);
	}

	public synchronized CacheItem getItem(String item_key) {
		CacheItem item = this.items.get(item_key);
		// A known key yields the stored record itself, not a copy; an unknown key yields a fresh
		// blank item that is never added to the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Built before the service has a Context, so it names no app directory: Android points
	 * java.io.tmpdir at the app's own cache directory when the app starts.
	 */
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * The URI's hash keeps two URIs that end in the same name apart.
	 */
	public synchronized String generatePath(String item_key) {
		String name = entry(item_key).name;
		// For example, a key whose hashCode is 255 and whose name is song.mp3 maps to ff_song.mp3
		// in the cache directory; the call also creates the record if it is absent.
		return new File(getCacheDirectory(), Integer.toHexString(item_key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Takes the other map's entries in; for a key in both, the other's entry wins.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// Copies the other map's entries under its lock, then inserts them under this one, so the
		// two locks are never held together and merging two maps in opposite directions cannot
		// deadlock.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			// Inserts follow the other map's recency order, so its most recent records end up most
			// recent here; the record objects are shared, not copied.
			for (Map.Entry<String, CacheItem> entry : entries)
				this.items.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Writes the entries as JSON, least recently used first, so a load keeps their order.
	 */
	synchronized void save(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			JSONArray entries = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				entries.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("name", item.name)
						.put("size", item.size)
						.put("status", item.status.name())
						.put("cached", item.cached));
			}
			out.write(entries.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			// JSONException is not an IOException, so it is wrapped to leave callers with one
			// checked type.
			throw new IOException("cannot write " + file, e);
		}
	}

	/**
	 * A missing file throws FileNotFoundException; content that is not a cache map an IOException.
	 */
	static AudioCacheMap load(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of stream, which ends the loop; the whole file is buffered
			// before parsing.
			while ((count = in.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = entry.getString("path");
				item.name = entry.getString("name");
				item.size = entry.getInt("size");
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.cached = entry.getBoolean("cached");
				// These puts bypass entry(), so names are kept as saved; past the default
				// capacity, earlier records are evicted as they load and their files are deleted.
				map.items.put(entry.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(file + " is not a cache map", e);
		}
		return map;
	}
}
