package com.draderen.mariahcareyofflinealbums;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The track's file name on the track server. */
    String filename;
    String title;
    String description;
    /** The track type, from the album's track types array. */
    String type;
    /** The cached file, null until the track is downloaded. */
    String path;

    AudioItem(String filename, String title, String description, String type) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
