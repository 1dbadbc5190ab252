/*
 * Replaces the open dialogs with an info dialog built only from the item's title and path,
 * clearing the other info fields, then shows dialog 2 on the given activity.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472455_NoTrackInfo implements Runnable {
    final AudioItem item;
    final Audio472455 audio;

    Audio472455_NoTrackInfo(Audio472455 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(){
        this.audio.removeDialog(3);
        Audio472455.removeInfoDialog(this.audio);
        Audio472455.endLookup(this.audio);
        this.audio.infoTitle = this.item.title;
        // Blanks out values left by any earlier lookup.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoNotes = "";
        this.audio.infoPath = this.item.path;
        Audio472455.composeInfoDialog(this.audio);
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }
}
