package com.draderen.mariahcareyofflinealbums;

/**
 * Sets the state of a cache entry by its key.
 */
public interface CacheStatusListener {
    void setCacheStatus(String key, CacheItem.Status status);

    void setCacheProgress(String key, int percent);

    void setCacheFlag(String key, boolean isDownloaded);
}
