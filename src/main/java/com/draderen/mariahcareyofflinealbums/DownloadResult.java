package com.draderen.mariahcareyofflinealbums;

/**
 * How a download ended: status 0 with the cached path on success; -1 failed, -2 cancelled,
 * -3 no network.
 */
public class DownloadResult {
    final String uri;
    final String path;
    final int status;

    DownloadResult(String uri, String path, int status) {
        this.uri = uri;
        this.path = path;
        this.status = status;
    }
}
