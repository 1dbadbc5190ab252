/*
 * Gives AlbumActivity this album's string and array resources and its own playlist manager, and
 * creates the per-item callbacks for downloads and track info. Each callback stores its values in
 * the fields below and then calls showDownloadResult or composeInfoDialog, which forward those
 * fields to downloaded or composeInfo. Track info callbacks run on the UI thread through
 * runOnUiThread in AlbumActivity.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472452; its fields are filled by its download and track info callbacks.
 */
public class Audio472452 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String downloadErrorText;
    // the info dialog's content
    String trackInfoTitle;
    /**
     * After the title, composeInfo joins these lines with newlines and skips each null or empty
     * one, so a blank genre adds no empty line to the dialog text.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDetails;
    boolean trackInfoShown;

    public Audio472452() {
        super(R.string.album_472452, R.array.files_472452, R.array.titles_472452, R.array.descriptions_472452,
                R.array.track_types_472452, Audio472452_PlaylistManager.getPrefix(),
                "com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472452_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472452_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio472452_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio472452_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio472452 s, AudioItem item, DownloadResult result) {
        // On status 0 the message is ignored; for -1 or -3 it is shown in a toast.
        s.downloaded(item, result, s.downloadErrorText);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio472452 s) {
        s.composeInfo(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoGenre, s.trackInfoComment, s.trackInfoDetails);
    }
}
