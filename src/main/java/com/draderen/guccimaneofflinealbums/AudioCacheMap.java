package com.draderen.guccimaneofflinealbums;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The cache's record of tracks, keyed by the URL each downloads from: state, progress, whether it
 * is downloaded and where. AudioCacheService hands it the download folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    static String directory;

    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        if (item.state == state) {
            return;
        }
        item.state = state;
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheItemState.READY : item.state;
    }

    public void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    public void setFilename(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the download folder named after the URL's file name, with the URL's hash in front
     * so that two URLs never share a file.
     */
    public String createFilename(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Takes in other's items. Where both hold a key, the downloaded one wins; where both are
     * downloaded to different files, other's file is deleted and reported.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (CacheItem their : theirs.values()) {
            CacheItem mine;
            synchronized (this) {
                mine = items.get(their.key);
                if (mine == null || (!mine.cached && their.cached)) {
                    items.put(their.key, their);
                    continue;
                }
            }
            if (mine.cached && their.cached && their.path != null && !their.path.equals(mine.path)) {
                boolean ok = new File(their.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(their.key, their.path, ok);
                }
            }
        }
    }

    /**
     * Reads the downloaded tracks from a stream written by {@link #write}.
     */
    public static AudioCacheMap read(InputStream in, DeleteListener deleteListener) throws IOException {
        Properties p = new Properties();
        p.load(in);
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for (String key : p.stringPropertyNames()) {
            CacheItem item = map.item(key);
            item.path = p.getProperty(key);
            item.cached = true;
            item.state = CacheItem.CacheItemState.DOWNLOADED;
        }
        return map;
    }

    /**
     * Writes each downloaded track's URL and path.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Properties p = new Properties();
        for (CacheItem item : items.values()) {
            if (item.cached) {
                p.setProperty(item.key, item.path);
            }
        }
        p.store(out, null);
    }
}
