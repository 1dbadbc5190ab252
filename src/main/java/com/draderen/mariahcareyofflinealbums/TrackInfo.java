package com.draderen.mariahcareyofflinealbums;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a cached track; a tag the file lacks is empty.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Reads the tags of the file at path; call it off the UI thread.
     *
     * @throws RuntimeException when the file cannot be read
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
