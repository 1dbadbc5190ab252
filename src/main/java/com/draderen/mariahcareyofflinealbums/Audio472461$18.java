package com.draderen.mariahcareyofflinealbums;

final class Audio472461$18 implements Runnable {
    final Audio472461 audio;

    final AudioItem item;

    Audio472461$18(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info. Artist, album, year and comment are blanked, but the title and
     * filename still come from the item.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472461.access$5300(this.audio);
        Audio472461.access$5500(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackFilename = this.item.filename;
        Audio472461.access$5100(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
