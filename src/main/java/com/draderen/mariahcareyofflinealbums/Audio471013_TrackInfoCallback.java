/*
 * Receives looked-up track info for one item on behalf of Audio471013. It closes dialog 3 and the
 * info dialog, then copies the item's title and description plus the artist, album and genre into
 * the activity's fields, using blanks when info is null. It composes and shows dialog 2, ending
 * the lookup only after composing.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio471013_TrackInfoCallback
  implements DialogCallback
{
  final Audio471013 outer;
  final AudioItem item;

  Audio471013_TrackInfoCallback(Audio471013 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    Audio471013.removeInfoDialog(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoGenre = info.genre;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }
    this.outer.trackInfoComment = "";
    this.outer.trackInfoDetails = this.item.description;
    Audio471013.composeInfoDialog(this.outer);
    this.outer.trackInfoShown = true;
    Audio471013.endLookup(this.outer);
    this.outer.showDialog(2);
  }
}
