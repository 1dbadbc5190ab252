package com.draderen.mariahcareyofflinealbums;

/**
 * Told each status change of a cache entry.
 */
public interface StatusCallback {
    void onStatus(String filename, CacheItem.Status status);
}
