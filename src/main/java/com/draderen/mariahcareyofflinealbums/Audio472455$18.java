package com.draderen.mariahcareyofflinealbums;

final class Audio472455$18 implements Runnable {
    final AudioItem item;
    final Audio472455 audio;

    Audio472455$18(Audio472455 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(){
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
        Audio472455.access$5500(this.audio);
        // Shows the same dialog when no track info exists. Only title and path are set; the rest
        // is blanked so older values are not shown.
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoNotes = "";
        this.audio.infoPath = this.item.path;
        Audio472455.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        this.audio.showDialog(2);
    }
}
