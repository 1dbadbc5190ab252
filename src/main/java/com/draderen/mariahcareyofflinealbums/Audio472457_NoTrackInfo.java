/*
 * Shows the info dialog for an item when no track info is available: title and description come
 * from the item, and every other info field is set empty.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472457_NoTrackInfo
    implements Runnable
{

    Audio472457_NoTrackInfo(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the lookup ended before any field is filled.
        audio.removeDialog(3);
        Audio472457.removeInfoDialog(audio);
        Audio472457.endLookup(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio472457.composeInfoDialog(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }

    private final Audio472457 audio;
    private final AudioItem item;
}
