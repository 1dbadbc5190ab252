package com.draderen.mariahcareyofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472455; its fields are filled by its download and track info callbacks.
 */
public class Audio472455 extends AlbumActivity {
    /** The text of the last download failure, shown when the download ends. */
    String statusMessage;
    // the info dialog's content
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoPath;
    boolean infoDialogPending;

    public Audio472455() {
        super(R.string.album_472455, R.array.files_472455, R.array.titles_472455, R.array.descriptions_472455,
                R.array.track_types_472455, Audio472455_PlaylistManager.getActionPrefix(),
                "com.example.mariahcareyofflinealbums.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist playlist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Download.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472455_DownloadCallback(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472455_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audio472455_NoTrackInfo(this, item);
    }

    @Override
    Runnable failedInfoCallback() {
        return new Audio472455_TrackInfoFailed(this);
    }

    static void showDownloadResult(Audio472455 s, AudioItem item, DownloadResult result) {
        s.downloaded(item, result, s.statusMessage);
    }

    /** Composes the info dialog from the fields. */
    static void composeInfoDialog(Audio472455 s) {
        s.composeInfo(s.infoTitle, s.infoArtist, s.infoAlbum, s.infoYear, s.infoNotes, s.infoPath);
    }
}
