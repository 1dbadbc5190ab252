package com.draderen.mariahcareyofflinealbums;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's tracks with the album's metadata. A playlist is written to and read from the app's
 * files by {@link PlaylistFile}, and made from the album's string arrays by
 * {@link PlaylistExpander}.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    List<AudioItem> tracks = new ArrayList<>();

    // Metadata, each copied by one of the playlist managers when it expands a playlist
    String description;
    String artwork;
    String category;
    String metadata;
    String type;
    String offlineFolder;
    String onlineFolder;
    String urlSuffix;
    String artist;
    String albumArtist;
    String album;
    String albumArtworkUrl;
    String genre;
    String coverArt;
    String author;
    String filesDirectory;
    String titlesDirectory;
    String descriptionsDirectory;
    String trackTypesDirectory;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a file in the app's files, or saves one there. The file holds the
     * save time followed by the playlist. Setting {@link #mode} to CANCELLED from another thread
     * stops a load at its next step.
     */
    static class PlaylistFile {
        enum FileMode { OPENING, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileMode mode = FileMode.OPENING;
        /** When the playlist was saved, read back by load. */
        long savedAtMillis;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String name) throws IOException {
            try (InputStream file = context.openFileInput(name);
                    ObjectInputStream in = new ObjectInputStream(file)) {
                if (!enter(FileMode.READING)) {
                    return;
                }
                savedAtMillis = in.readLong();
                if (isCancelled()) {
                    return;
                }
                Object read = in.readObject();
                if (read instanceof Playlist) {
                    playlist = (Playlist) read;
                    enter(FileMode.DONE);
                } else {
                    enter(FileMode.FAILED);
                }
            } catch (ClassNotFoundException e) {
                enter(FileMode.FAILED);
            }
        }

        Playlist readPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String name) throws IOException {
            mode = FileMode.WRITING;
            savedAtMillis = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE))) {
                out.writeLong(savedAtMillis);
                out.writeObject(playlist);
            }
            enter(FileMode.DONE);
        }

        /** Moves to the next mode unless cancelled; false when cancelled. */
        private boolean enter(FileMode next) {
            if (isCancelled()) {
                return false;
            }
            mode = next;
            return true;
        }

        boolean isOpening() {
            return mode == FileMode.OPENING;
        }

        boolean isReading() {
            return mode == FileMode.READING;
        }

        boolean isWriting() {
            return mode == FileMode.WRITING;
        }

        boolean isFailed() {
            return mode == FileMode.FAILED;
        }

        boolean isCancelled() {
            return mode == FileMode.CANCELLED;
        }
    }

    /**
     * Makes a playlist of an album from its four string arrays: one track for each file, with
     * the metadata set on the expander.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        String description;
        String artwork;
        String category;
        String metadata;
        String type;
        String defaultOfflineFolder;
        String defaultOnlineFolder;
        String urlSuffix;
        String artist;
        String albumArtist;
        String album;
        String albumArtworkUrl;
        String genre;
        String coverArt;
        String author;
        String filesDirectory;
        String titlesDirectory;
        String descriptionsDirectory;
        String trackTypesDirectory;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            enter(State.RUNNING);
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            enter(State.RUNNING);
            Playlist playlist = new Playlist(id, title);
            playlist.tracks.addAll(tracks);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.metadata = metadata;
            playlist.type = type;
            playlist.offlineFolder = defaultOfflineFolder;
            playlist.onlineFolder = defaultOnlineFolder;
            playlist.urlSuffix = urlSuffix;
            playlist.artist = artist;
            playlist.albumArtist = albumArtist;
            playlist.album = album;
            playlist.albumArtworkUrl = albumArtworkUrl;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            playlist.author = author;
            playlist.filesDirectory = filesDirectory;
            playlist.titlesDirectory = titlesDirectory;
            playlist.descriptionsDirectory = descriptionsDirectory;
            playlist.trackTypesDirectory = trackTypesDirectory;
            enter(State.DONE);
            return playlist;
        }

        private void enter(State next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
