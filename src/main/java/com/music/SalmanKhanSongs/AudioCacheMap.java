/*
 * Keeps one CacheItem (state, progress, availability flag, file name) per key. Setters create a
 * missing item, change only the fields given, and tell the listener only when a value actually
 * changed. Every insert goes through put, which trims the map to size by dropping the least
 * recently used items and deleting their files in a background FileDeleteTask that reports to
 * deleteCallback. Readers hand out copies, so callers never change a stored item.
 */
package com.music.SalmanKhanSongs;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: items by key (the track's uri), kept in access order. Above its size the eldest item is
 * dropped and its file deleted. Thread-safe; saved and loaded by Java serialization.
 */
public class AudioCacheMap implements Serializable {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Size 0 means any put evicts at once, so this instance never keeps an item.
     */
    public static final AudioCacheMap NULL_INSTANCE = new AudioCacheMap(0, null);

    /**
     * Both callbacks are transient, so a map read back from a file has neither until they are set
     * again.
     */
    public transient DeleteCallback deleteCallback;
    public transient StatusListener listener;

    /**
     * Upper bound on the item count; put evicts down to it.
     */
    private final int size;
    /**
     * The access-order flag makes get and put move an entry to the end, so iteration starts at the
     * least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteCallback cb) {
        this.size = size;
        this.deleteCallback = cb;
    }

    public synchronized boolean hasCacheItem(String key) {
        // containsKey does not count as an access, so this check leaves the eviction order
        // unchanged.
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives false, as does a known item whose file flag is false.
        return item != null && item.fileAvailable;
    }

    /** A copy of the item, or the null item when there is none. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned so changes by the caller cannot reach the stored item.
        return item == null ? CacheItem.getNullInstance() : copy(item);
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /** The download directory: the external cache directory, else the internal one. */
    public String getCacheDirectory() {
        Context context = AudioApplication.getContext();
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir() can return null, for example when external storage is unavailable;
        // the internal cache directory is then used. This relies on AudioApplication having stored
        // its context.
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }

    /** Where a download of key goes: a name made of the key's hash and its last path segment. */
    public String getTargetPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = Integer.toHexString(key.hashCode()) + "_"
                + (segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setCachePath(String key, String path) {
        CacheItem item = item(key);
        // Only the file name is stored; the directory is added again from getCacheDirectory() on
        // every read.
        String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    /** The cached file's path for a key, or, for anything else, that file name inside the cache directory. */
    public synchronized String getCachePath(String s) {
        CacheItem item = items.get(s);
        String name = item == null ? s : item.fileName;
        // For a key whose file name is "3f_a.mp3", the result is that name inside the cache
        // directory. An item with an empty file name gives "". A string that is not a key is
        // itself used as the file name.
        return name.length() == 0 ? "" : new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState s) {
        CacheItem item = item(key);
        // This setter and the next three notify only on a real change, and each creates the item
        // if it is missing, which may evict another.
        if (item.state != s) {
            item.state = s;
            changed(key, item);
        }
    }

    public synchronized void setItemFlag(String key, boolean f) {
        CacheItem item = item(key);
        if (item.fileAvailable != f) {
            item.fileAvailable = f;
            changed(key, item);
        }
    }

    public synchronized void setItemProgress(String key, int p) {
        CacheItem item = item(key);
        if (item.progress != p) {
            item.progress = p;
            changed(key, item);
        }
    }

    public synchronized void setItemProgressStatus(String key, int p, CacheItem.CacheState s) {
        CacheItem item = item(key);
        if (item.progress != p || item.state != s) {
            item.progress = p;
            item.state = s;
            changed(key, item);
        }
    }

    /** Copies every item of other into this map; other's item wins. */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Other's items are snapshotted under other's lock, and the puts happen after that lock is
        // released, so the two locks are never held together.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            // Each item is copied so the two maps share no CacheItem; each put may evict this
            // map's eldest items.
            put(entry.getKey(), copy(entry.getValue()));
        }
    }

    /**
     * A new item starts as an empty CacheItem. Creating it alone notifies no listener but can
     * evict the eldest item.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        // Putting moves the key to the end, so the iterator below starts at the eldest entry. With
        // size 2 holding A then B, putting C removes and evicts A.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            evict(entry.getKey(), entry.getValue());
        }
    }

    private void evict(final String key, CacheItem item) {
        final String path = new File(getCacheDirectory(), item.fileName).getPath();
        // A file is deleted only when the item has a file name and that file exists. The listener
        // is not told of an eviction; only deleteCallback hears the delete result.
        if (item.fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void changed(String key, CacheItem item) {
        if (listener != null) {
            // Only the state is reported, even when the change was to progress, the flag or the
            // file name.
            listener.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileAvailable = item.fileAvailable;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
