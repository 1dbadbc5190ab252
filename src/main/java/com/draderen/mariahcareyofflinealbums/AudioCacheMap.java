package com.draderen.mariahcareyofflinealbums;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. A setter makes the entry when it is
 * absent. The map is written to and read from a stream by the cache's saver, loader and updater.
 */
public class AudioCacheMap {
    /** Shared and never changed: AudioCacheService replaces it before changing its map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The download folder, handed over by AudioCacheService.onCreate. */
    private static volatile String directory = "";

    interface DeleteCallback {
        void onDelete(String filename, String path, boolean done);
    }

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String folder) {
        directory = folder;
    }

    String getDirectory() {
        return directory;
    }

    /** The download folder plus the URI's last path segment. */
    String makePath(String uri) {
        return new File(directory, Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatus(key, status);
        }
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        entry(key).path = path;
    }

    void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    /**
     * Takes each entry of other that this map lacks or holds as not downloaded. Where both hold a
     * key downloaded at different paths, other's file is deleted and reported to deleteCallback.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> theirs : other.items.entrySet()) {
            String key = theirs.getKey();
            CacheItem item = theirs.getValue();
            CacheItem ours = items.get(key);
            if ((ours == null) || !ours.downloaded) {
                items.put(key, item);
            } else if (item.downloaded && !ours.path.equals(item.path)) {
                boolean done = new File(item.path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(key, item.path, done);
                }
            }
        }
    }

    void write(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(new HashMap<>(items));
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }
}
