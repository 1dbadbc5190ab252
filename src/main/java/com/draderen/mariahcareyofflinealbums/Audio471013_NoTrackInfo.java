/*
 * Runs when no track info could be obtained for an item. It closes dialog 3 and the info dialog
 * and ends the lookup. It then fills the track-info fields from the item's title and description,
 * blanking the rest, and shows dialog 2.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio471013_NoTrackInfo implements Runnable {
	final Audio471013 outer;
	final AudioItem item;

	Audio471013_NoTrackInfo(Audio471013 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio471013.removeInfoDialog(this.outer);
		Audio471013.endLookup(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoGenre = "";
		this.outer.trackInfoComment = "";
		this.outer.trackInfoDetails = this.item.description;
		// Composed only after every field is assigned, so the dialog reflects this item's values.
		Audio471013.composeInfoDialog(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
