package com.draderen.mariahcareyofflinealbums;

/**
 * Receives the tags read from a cached track.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
