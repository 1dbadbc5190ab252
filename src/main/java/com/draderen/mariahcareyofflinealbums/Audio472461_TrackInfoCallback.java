/*
 * Takes the tags read for one track and turns them into Audio472461's info dialog. It closes
 * dialog 3 and the old info dialog, fills the track fields from the item and the tags, and
 * composes the dialog. It then ends the lookup and shows dialog 2.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472461_TrackInfoCallback implements DialogCallback {
    final Audio472461 audio;

    final AudioItem item;

    Audio472461_TrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before the track fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio472461.removeInfoDialog(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null info blanks artist, album and year, so values from an earlier track don't show.
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackFilename = this.item.filename;
        Audio472461.composeInfoDialog(this.audio);
        // Set only after every field is filled.
        this.audio.trackInfoLoaded = true;
        Audio472461.endLookup(this.audio);
        this.audio.showDialog(2);
    }
}
