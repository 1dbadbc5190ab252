/*
 * Album screen for album 472461 that gives AlbumActivity this album's resource ids and sends
 * playlist storage, load intents and callbacks through this album's own classes. Its download
 * callback stores a failure text in downloadError before the result arrives. Its track info
 * callbacks fill the track fields and call composeInfoDialog, which passes them to composeInfo as
 * title, artist, album, year, comment and filename.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472461; its fields are filled by its download and track info callbacks.
 */
public class Audio472461 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String downloadError;
    // the info dialog's content
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFilename;
    /**
     * Both info callbacks set this to true right before showDialog(2).
     */
    boolean trackInfoLoaded;

    public Audio472461() {
        // Passes the album title, then the file, title, description and track type arrays, then
        // the playlist manager's prefix and the extras prefix.
        super(R.string.album_472461, R.array.files_472461, R.array.titles_472461, R.array.descriptions_472461,
                R.array.track_types_472461, Audio472461_PlaylistManager.getActionPrefix(),
                "com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472461_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472461_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio472461_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio472461_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio472461 s, AudioItem item, DownloadResult result) {
        s.downloaded(item, result, s.downloadError);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio472461 s) {
        s.composeInfo(s.trackTitle, s.trackArtist, s.trackAlbum, s.trackYear, s.trackComment, s.trackFilename);
    }
}
