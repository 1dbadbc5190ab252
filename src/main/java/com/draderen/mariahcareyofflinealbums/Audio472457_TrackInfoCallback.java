/*
 * Receives looked-up track info for one item and shows the info dialog from it, like
 * Audio472457_NoTrackInfo but taking artist, album and genre from the info.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472457_TrackInfoCallback
    implements DialogCallback
{

    Audio472457_TrackInfoCallback(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio472457.removeInfoDialog(audio);
        audio.infoTitle = item.title;
        // A null info leaves artist, album and genre empty rather than null.
        if(info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio472457.composeInfoDialog(audio);
        audio.infoReady = true;
        // Unlike the no-info path, the lookup is ended here only after the fields are filled and
        // the dialog composed, just before dialog 2 is shown.
        Audio472457.endLookup(audio);
        audio.showDialog(2);
    }

    private final Audio472457 audio;
    private final AudioItem item;
}
