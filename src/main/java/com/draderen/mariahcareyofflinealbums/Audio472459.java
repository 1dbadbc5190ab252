/*
 * Album screen for album 472459 that gives AlbumActivity this album's resource ids and sends
 * playlist storage, load intents and callbacks through this album's own classes. Its download
 * callback stores a failure text in downloadMessage before the result arrives. Its track info
 * callbacks fill the track fields and call composeInfoDialog, which passes them to composeInfo as
 * title, artist, album, genre, comment and path.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472459; its fields are filled by its download and track info callbacks.
 */
public class Audio472459 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String downloadMessage;
    // the info dialog's content
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * Both info callbacks set this to true right before showDialog(2).
     */
    boolean infoDialogRequested;

    public Audio472459() {
        // Passes the album title, then the file, title, description and track type arrays, then
        // the playlist manager's prefix and the extras prefix.
        super(R.string.album_472459, R.array.files_472459, R.array.titles_472459, R.array.descriptions_472459,
                R.array.track_types_472459, Audio472459_PlaylistManager.getPackagePrefix(),
                "com.example.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472459_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio472459_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472459_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472459_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio472459_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio472459_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio472459 s, AudioItem item, DownloadResult result) {
        s.downloaded(item, result, s.downloadMessage);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio472459 s) {
        s.composeInfo(s.trackTitle, s.trackArtist, s.trackAlbum, s.trackGenre, s.trackComment, s.trackPath);
    }
}
