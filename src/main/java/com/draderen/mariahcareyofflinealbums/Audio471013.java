/*
 * Supplies one album's resource ids and playlist manager to AlbumActivity, and builds the
 * callbacks that answer its downloads and track info lookups. Those callbacks write into the
 * package fields below, then call the static helpers here, which pass the fields to the inherited
 * downloaded and composeInfo methods. The info callbacks run on the UI thread, because
 * AlbumActivity hands each lookup outcome to runOnUiThread.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 471013; its fields are filled by its download and track info callbacks.
 */
public class Audio471013 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String downloadErrorText;
    // the info dialog's content
    String trackInfoTitle;
    /**
     * These go to composeInfo in this order after the title, which drops null or empty ones and
     * joins the rest with newlines: album "B" with an empty artist gives "B" alone.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDetails;
    boolean trackInfoShown;

    public Audio471013() {
        super(R.string.album_471013, R.array.files_471013, R.array.titles_471013, R.array.descriptions_471013,
                R.array.track_types_471013, Audio471013_PlaylistManager.getActionPrefix(),
                "com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio471013_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio471013_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio471013_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio471013_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio471013_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio471013 s, AudioItem item, DownloadResult result) {
        // The text comes from the last -1 or -3 status; downloaded shows it only for those
        // statuses.
        s.downloaded(item, result, s.downloadErrorText);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio471013 s) {
        s.composeInfo(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoGenre, s.trackInfoComment, s.trackInfoDetails);
    }
}
