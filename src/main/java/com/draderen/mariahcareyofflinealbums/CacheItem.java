package com.draderen.mariahcareyofflinealbums;

import java.io.Serializable;

/**
 * The cache's record of one track: where it is stored, how its download stands and whether the
 * file is downloaded.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    /** Download progress in percent. */
    int progress;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
