package com.jalvomex.nadadering.pubgoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one audio cache, keyed by item URI. Used from the service, its loader, saver and
 * updater threads and the screens' sync tasks, so every access holds the map's lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String path, boolean successfullyDeleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Told when a merge deletes a duplicate file
	DeleteListener deleteListener;

	// Told when an item's state or cached flag changes
	StatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// Record for the key, created if missing; the caller holds the lock
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		StatusListener listener;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.state == status) {
				return;
			}
			item.state = status;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setProgress(String key, int percentDone) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = percentDone;
		}
	}

	// The listener hears of a changed flag too, so that the change is saved
	public void setDownloaded(String key, boolean downloaded) {
		StatusListener listener;
		CacheItem.CacheState status;
		synchronized (this) {
			CacheItem item = downloaded ? obtain(key) : items.get(key);
			if (item == null || item.cached == downloaded) {
				return;
			}
			item.cached = downloaded;
			status = item.state;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = obtain(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	// The item's file if it has one, otherwise a new file in the cache directory named after the URI
	public synchronized String allocatePath(String key) {
		String path = getPath(key);
		if (path.length() > 0) {
			return path;
		}
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	// The app's external files directory, which needs no permission
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.jalvomex.nadadering.pubgoffline/files/audio_cache").getAbsolutePath();
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	// Takes the other map's records that are cached or have a state, and adds those this map lacks.
	// Where both hold a different file for a key, this map's file is deleted.
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<String, CacheItem>(other.items);
		}
		List<String[]> duplicates = new ArrayList<String[]>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem own = items.get(entry.getKey());
				if (own != null && !item.cached && item.state == CacheItem.CacheState.NONE) {
					continue;
				}
				if (own != null && own.cached && item.cached && !own.path.equals(item.path)) {
					duplicates.add(new String[] { entry.getKey(), own.path });
				}
				items.put(entry.getKey(), item);
			}
		}
		for (String[] duplicate : duplicates) {
			File file = new File(duplicate[1]);
			boolean deleted = !file.exists() || file.delete();
			if (deleteListener != null) {
				deleteListener.onDeleted(duplicate[0], duplicate[1], deleted);
			}
		}
	}

	// Format: version 1, count, then per item: key, path, cached, state, progress
	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(1);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	// A download that was running when the map was saved is read back as queued, so it is restarted
	public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != 1) {
			throw new IOException("Unknown audio cache format");
		}
		AudioCacheMap map = new AudioCacheMap(null);
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			map.setPath(key, in.readUTF());
			CacheItem item = map.obtain(key);
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			if (item.state == CacheItem.CacheState.DOWNLOADING) {
				item.state = CacheItem.CacheState.QUEUED;
			}
			item.progress = in.readInt();
		}
		return map;
	}
}
