/*
 * Runnable that shows track info without a lookup result: it closes dialog 3 and the info dialog,
 * ends the lookup, then fills title and filename from the item, blanks artist, album, year and
 * comment, and shows dialog 2.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472461_NoTrackInfo implements Runnable {
    final Audio472461 audio;

    final AudioItem item;

    Audio472461_NoTrackInfo(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472461.removeInfoDialog(this.audio);
        Audio472461.endLookup(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackFilename = this.item.filename;
        Audio472461.composeInfoDialog(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
