package com.draderen.mariahcareyofflinealbums;

final class Audio472455$17 implements DialogCallback {
    final AudioItem item;
    final Audio472455 audio;

    Audio472455$17(Audio472455 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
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
        Audio472455.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        Audio472455.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
