/*
 * Runs on the UI thread after a track's tags are read, and replaces the info dialog with one built
 * from the item's title, the tags' artist, album and year, and the item's path.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472455_TrackInfoCallback implements DialogCallback {
    final AudioItem item;
    final Audio472455 audio;

    Audio472455_TrackInfoCallback(Audio472455 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        this.audio.removeDialog(3);
        // Removing dialog 2 makes onCreateDialog build it again, so the showDialog(2) call below
        // reads the new infoTitle and infoText instead of reusing an older dialog.
        Audio472455.removeInfoDialog(this.audio);
        // The fields are filled before showDialog(2) shows them. Blanks replace missing info so
        // values from an earlier track do not remain.
        this.audio.infoTitle = this.item.title;
        if(info != null){
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoYear = info.year;
        }else{
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }

        this.audio.infoNotes = "";
        this.audio.infoPath = this.item.path;
        Audio472455.composeInfoDialog(this.audio);
        this.audio.infoDialogPending = true;
        Audio472455.endLookup(this.audio);
        this.audio.showDialog(2);
    }
}
