/*
 * Passes this album's resources and playlist manager to AlbumActivity and creates the callbacks
 * that handle its downloads and track info. The callbacks fill the fields below and then call the
 * static helpers here, which hand those fields to downloaded or composeInfo in AlbumActivity.
 * Track info callbacks run on the UI thread through runOnUiThread.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472457; its fields are filled by its download and track info callbacks.
 */
public class Audio472457 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String downloadMessage;
    // the info dialog's content
    String infoTitle;
    /**
     * composeInfo receives these after infoTitle, drops each null or empty one and joins the rest
     * with newlines; an empty artist and a set album give only the album line.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;

    public Audio472457() {
        super(R.string.album_472457, R.array.files_472457, R.array.titles_472457, R.array.descriptions_472457,
                R.array.track_types_472457, Audio472457_PlaylistManager.getPrefix(),
                "com.example.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472457_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472457_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio472457_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio472457_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio472457 s, AudioItem item, DownloadResult result) {
        // downloadMessage holds the text of the last -1 or -3 status, and downloaded shows it only
        // for those statuses.
        s.downloaded(item, result, s.downloadMessage);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio472457 s) {
        s.composeInfo(s.infoTitle, s.infoArtist, s.infoAlbum, s.infoGenre, s.infoComment, s.infoDescription);
    }
}
